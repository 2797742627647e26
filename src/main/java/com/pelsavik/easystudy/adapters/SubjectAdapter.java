/*
 * Shows subjects grouped by week day in one drag-and-drop list. The constructor flattens the day
 * map into a list with a header row before each day's subjects, and each row's view type picks
 * either a header layout or a draggable subject layout. Every move or insertion edits the flat
 * list first, notifies the RecyclerView, and then rebuilds subjectsByDay from the list with
 * groupByDay, so the positions of the headers decide which day each subject belongs to. Touching a
 * subject's drag handle passes its holder to the drag listener, which drives onItemMove.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperViewHolder;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TouchCallbackHelperAdapter {

    private final HelperOnStartDragListener dragListener;

    /**
     * Flat display list of header rows and subjects in screen order; every regrouping reads from
     * this list.
     */
    private List<SubjectModel> items;
    /**
     * Maps each day index to its subjects and is rebuilt from items after each change; key 999
     * holds the unallocated subjects.
     */
    private LinkedHashMap<Integer, List<SubjectModel>> subjectsByDay;

    private Context context;

    /**
     * Constructor. Flattens the subjects grouped by week day into a single list, with a header
     * item before the subjects of each day.
     * @param context Context used to inflate the item views
     * @param subjects subject list to be used in the adapter
     * @param dragListener Reference to the in charge of the drag and drop
     */
    public SubjectAdapter(Context context, LinkedHashMap<Integer, List<SubjectModel>> subjects, HelperOnStartDragListener dragListener) {
        this.context = context;
        this.subjectsByDay = subjects;
        this.dragListener = dragListener;

        items = new ArrayList<>();
        for (Map.Entry<Integer, List<SubjectModel>> listEntry : subjects.entrySet()) {
            int day = listEntry.getKey();
            List<SubjectModel> subjectList = listEntry.getValue();

            // The header is a dummy subject whose name is the day name, so groupByDay can map it
            // back to the same key: day 3 gives "Quarta-feira", which dayIndexOf turns back into
            // 3.
            items.add(SubjectModel.generateDummy(getDayName(day)));
            items.addAll(subjectList);
        }
        groupByDay(items);
    }

    /**
     * Walks the flat list once. A name that dayIndexOf recognises opens a new empty list under
     * that key, and every other item is appended to the list of the latest header. The list must
     * start with a header, because an item before any header looks up key -1. The map's insertion
     * order follows the order of the headers on screen.
     */
    private LinkedHashMap<Integer, List<SubjectModel>> groupByDay(List<SubjectModel> subjectsToBeGrouped) {
        LinkedHashMap<Integer, List<SubjectModel>> dividedSubjects = new LinkedHashMap<>();

        int currentParentKey = -1;
        for (int i = 0; i < subjectsToBeGrouped.size(); i++) {
            int key = dayIndexOf(subjectsToBeGrouped.get(i).getName());
            if (key != -1) {
                dividedSubjects.put(key, new RealmList<>());
                currentParentKey = key;
            } else {
                dividedSubjects.get(currentParentKey).add(subjectsToBeGrouped.get(i));
            }
        }

        return dividedSubjects;
    }

    /**
     * @param day name of a day
     * @return week day index, being Sunday = 0, and 999 for the unallocated header. -1 if the name
     * does not match any of these.
     */
    private int dayIndexOf(String day) {
        switch (day) {
            case "Domingo":
                return 0;
            case "Segunda-feira":
                return 1;
            case "Terça-feira":
                return 2;
            case "Quarta-feira":
                return 3;
            case "Quinta-feira":
                return 4;
            case "Sexta-feira":
                return 5;
            case "Sábado":
                return 6;
            case "Não alocados":
                return 999;
            default:
                return -1;
        }
    }


    /**
     * Reverses dayIndexOf for 0 to 6. Any other number, such as 999, gives the unallocated header
     * name, which dayIndexOf maps back to 999.
     */
    private String getDayName(int day) {
        String dayName;
        switch (day) {
            case 0:
                dayName = "Domingo";
                break;
            case 1:
                dayName = "Segunda-feira";
                break;
            case 2:
                dayName = "Terça-feira";
                break;
            case 3:
                dayName = "Quarta-feira";
                break;
            case 4:
                dayName = "Quinta-feira";
                break;
            case 5:
                dayName = "Sexta-feira";
                break;
            case 6:
                dayName = "Sábado";
                break;
            default:
                dayName = "Não alocados";
        }
        return dayName;
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Bubbles the item one step at a time so every item in between shifts by one. No swap
        // touches position 0, which keeps the top header in place: a move onto it ends at 1.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                if (i != 0) Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                if (i - 1 != 0) Collections.swap(items, i, i - 1);
            }
        }

        dragListener.onDragEnded(null);
        // Position 0 is remapped to 1 in the notification as in the swaps above, so the view never
        // animates the top header.
        if (fromPosition == 0) fromPosition++;
        else if (toPosition == 0) toPosition++;
        notifyItemMoved(fromPosition, toPosition);

        // Regrouping after the swaps moves a subject to another day when it is dropped below that
        // day's header.
        subjectsByDay = groupByDay(items);

        return true;
    }

    /**
     * Puts a new subject at the top of the list under the unallocated header, first creating that
     * header at position 0 if the map has no key 999. A later call finds key 999 and only inserts
     * the subject at position 1, so newer unallocated subjects appear above older ones.
     */
    public void addUnallocatedSubject(SubjectModel subject) {
        // Add the unallocated header if there isnt one yet
        if (!subjectsByDay.containsKey(999)) {
            items.add(0, SubjectModel.generateDummy(getDayName(999)));
            subjectsByDay.put(999, new RealmList<>());
            notifyItemInserted(0);
        }

        // Notify subject changes
        items.add(1, subject);
        notifyItemInserted(1);

        subjectsByDay = groupByDay(items);
    }

    /**
     * Collects subjects in display order and drops header rows, treating an item as a header when
     * its cycle equals ReviewCycle.INVALID.times or its color is null. liveDays counts the headers
     * passed so far, so any subject before the first header is left out.
     */
    public RealmList<SubjectModel> getSubjectsWithoutHeaders() {
        RealmList<SubjectModel> subjectsWithoutDate = new RealmList<>();

        int liveDays = 0;
        for (SubjectModel subject: items) {
            if (subject.getCycle() == ReviewCycle.INVALID.times ||
                subject.getColor() == null) {
                liveDays++;
            } else {
                if (liveDays > 0) {
                    subjectsWithoutDate.add(subject);
                }
            }
        }

        return subjectsWithoutDate;
    }

    public LinkedHashMap<Integer, List<SubjectModel>> getSubjectsByDay() {
        return subjectsByDay;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size(): 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header only when its color is null and its cycle is INVALID.times; having a
        // color or any other cycle makes it a subject.
        SubjectModel subject = items.get(position);
        // 0 is a day header, 1 is a draggable subject
        return subject.getColor() != null || subject.getCycle() != ReviewCycle.INVALID.times ?
                1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText(items.get(position).getName());
        } else {
            SubjectModel subject = items.get(position);
            SubjectAdapter.SubjectViewHolder subjHolder = (SubjectAdapter.SubjectViewHolder) holder;

            subjHolder.nameView.setText(subject.getName());
            // The listener is set again on every bind, so a recycled holder always starts a drag
            // for the holder it is now bound to. It starts the drag on the first finger-down and
            // returns true, consuming every touch on the handle.
            subjHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragListener.onStartDrag(holder);
                    }
                    return true;
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // viewType comes from getItemViewType: 1 inflates the subject row with its drag handle,
        // and any other value inflates the header row.
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_item_drag_mode_reverse, parent, false);
            holder = new SubjectViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_header, parent, false);
            holder = new HeaderViewHolder(view);
        }
        return holder;
    }

    /**
     * Subject row whose background turns light grey while it is selected for dragging and returns
     * to transparent when cleared.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder implements TouchCallbackHelperViewHolder {
        private TextView nameView;
        private ImageView dragHandle;
        private View itemView;

        SubjectViewHolder(View view) {
            super(view);
            itemView = view;
            dragHandle = view.findViewById(R.id.subjects_recycler_view_drag);
            nameView = view.findViewById(R.id.subjects_recycler_view_name);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        HeaderViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.subjects_recycler_header_title);
        }
    }
}

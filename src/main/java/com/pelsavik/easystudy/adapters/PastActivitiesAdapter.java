/*
 * Lists a subject's activities, backed by Realm objects, for one of three tabs and one ListType
 * mode. In DATED mode a row gets a date header when its date differs from the row above. In DRAG
 * mode the checkbox and edit button give way to a drag handle, and onItemMove rewrites orderPos in
 * Realm as rows move. Checking a row marks its activity done and strikes its name through, and the
 * edit button opens the editor for result. loadActivities picks the list for a tab and reports
 * whether it is empty.
 */
package com.pelsavik.easystudy.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.enums.ListType;
import com.pelsavik.easystudy.helpers.EmptyStateListener;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collections;
import java.util.Date;

public class PastActivitiesAdapter extends RecyclerView.Adapter<PastActivitiesAdapter.ActivityViewHolder> implements TouchCallbackHelperAdapter {
    private Context context;
    /**
     * The same Realm instance serves the lookups and write transactions below, so it must be open
     * whenever rows are checked or moved.
     */
    private final Realm realm;
    private RealmList<ActivityModel> activities;
    private ListType sortMode;
    private final String subjectId;
    private final EmptyStateListener emptyListener;

    /**
     * Set through setDragListener rather than the constructor. onItemMove and the DRAG-mode
     * handles call it, so it must be set before either runs.
     */
    private HelperOnStartDragListener dragListener;

    public PastActivitiesAdapter(Context context,
                                 Realm realm,
                                 String subjectId,
                                 RealmList<ActivityModel> activities,
                                 ListType sortMode,
                                 EmptyStateListener emptyListener) {
        this.context = context;
        this.realm = realm;
        this.activities = activities;
        this.sortMode = sortMode;
        this.subjectId = subjectId;
        this.emptyListener = emptyListener;
    }

    class ActivityViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private TextView nameText;
        private CheckBox doneCheckBox;
        private ImageView editButton;
        private ImageView dragHandle;
        private TextView subjectText;

        private TextView notesText;
        private TextView dateText;

        ActivityViewHolder(View itemView) {
            super(itemView);

            // The row layout's root must be a LinearLayout, or this cast throws
            // ClassCastException.
            root = (LinearLayout) itemView;

            nameText = itemView.findViewById(R.id.past_activities_item_name);
            doneCheckBox = itemView.findViewById(R.id.past_activities_item_checkbox);
            editButton = itemView.findViewById(R.id.past_activities_edit);
            dragHandle = itemView.findViewById(R.id.past_activities_drag);
            subjectText = itemView.findViewById(R.id.past_activities_subject);
            notesText = itemView.findViewById(R.id.past_activities_notes);

            dateText = itemView.findViewById(R.id.past_activities_item_date);

            // The listener is installed once per holder and finds its activity through
            // getAdapterPosition, so it acts on whatever row the holder is bound to when the state
            // changes.
            doneCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    ActivityModel activity = realm
                            .where(ActivityModel.class)
                            .equalTo("id", activities.get(getAdapterPosition()).getId())
                            .findFirst();

                    realm.executeTransaction(r -> activity.setDone(true));
                    nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    ActivityModel activity = realm
                            .where(ActivityModel.class)
                            .equalTo("id", activities.get(getAdapterPosition()).getId())
                            .findFirst();

                    realm.executeTransaction(r -> activity.setDone(false));
                    // Setting the flags to 0 drops every paint flag on the name, not only the
                    // strike-through.
                    nameText.setPaintFlags(0);
                }
            });

            // The edit tap opens ActivitiesAdd with the row's subject and activity ids. The
            // context is cast to Activity to start it for result with request code 400, so the
            // adapter must be built with an Activity context.
            editButton.setOnClickListener(v -> {
                String subjectId = activities.get(getAdapterPosition()).getSubjectId();
                String activityId = activities.get(getAdapterPosition()).getId();

                Intent intent = new Intent(context, ActivitiesAdd.class);
                intent.putExtra("subjectId", subjectId);
                intent.putExtra("activityId", activityId);

                ((Activity) context).startActivityForResult(intent, 400);
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
        ActivityModel activity = activities.get(position);

        holder.nameText.setText(activity.getName());

        holder.doneCheckBox.setChecked(activity.isDone());
        // The checkbox, edit button and handle visibility are reset on each bind, because a holder
        // reused from DRAG mode may still have them hidden or shown.
        holder.doneCheckBox.setVisibility(View.VISIBLE);
        holder.editButton.setVisibility(View.VISIBLE);

        if (activity.getSubjectTopic() != null) {
            holder.subjectText.setText(activity.getSubjectTopic().getName());
            holder.subjectText.setVisibility(View.VISIBLE);
        } else {
            holder.subjectText.setVisibility(View.GONE);
        }

        // Notes are trimmed before the empty check, so notes made only of spaces hide the notes
        // text.
        if (activity.getNotes().trim().isEmpty()) {
            holder.notesText.setVisibility(View.GONE);
        } else {
            holder.notesText.setVisibility(View.VISIBLE);
            holder.notesText.setText(activity.getNotes());
        }

        holder.dragHandle.setVisibility(View.GONE);

        if (sortMode == ListType.DATED) {
            Date activityDate = activity.getDate();

            // Rows whose date equals the previous row's share its header: dates A, A, B put
            // headers on rows 0 and 2 only. The compare is on the full Date value, so two
            // different times on the same day count as different dates.
            if (position > 0 && activities.get(position - 1).getDate().compareTo(activityDate) == 0) {
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setText(DateUtils.formatLongDate(activityDate));
                holder.dateText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dateText.setVisibility(View.GONE);

            if (sortMode == ListType.DRAG) {
                holder.doneCheckBox.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);

                holder.dragHandle.setVisibility(View.VISIBLE);

                // Returning true consumes every touch on the handle; only ACTION_DOWN starts the
                // drag.
                holder.dragHandle.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragListener.onStartDrag(holder);
                    }

                    return true;
                });
            }
        }
    }

    @NonNull
    @Override
    public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_past_activities_item, parent, false);

        return new ActivityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return activities != null ? activities.size() : 0;
    }

    /**
     * The swaps run on the held RealmList inside one write transaction, so the list order and
     * every orderPos change are committed together.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Each step swaps a neighbour pair, so a move from 1 to 3 swaps (1,2) then (2,3). Each
        // swapped row gets its new index as orderPos.
        realm.executeTransaction(r -> {
            // Moving upward runs the second loop instead: a move from 3 to 1 swaps (3,2) and then
            // (2,1), which leaves the moved row at index 1 with orderPos 1.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(activities, i, i + 1);

                    ActivityModel activity = activities.get(i);
                    ActivityModel nextActivity = activities.get(i + 1);

                    activity.setOrderPos(i);
                    nextActivity.setOrderPos(i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(activities, i, i - 1);

                    ActivityModel activity = activities.get(i);
                    ActivityModel nextActivity = activities.get(i - 1);

                    activity.setOrderPos(i);
                    nextActivity.setOrderPos(i - 1);
                }
            }
        });

        // onDragEnded is called after every single move, with null as its argument.
        dragListener.onDragEnded(null);

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    public ListType getSortMode() {
        return sortMode;
    }

    public void setActivities(RealmList<ActivityModel> activities) {
        this.activities = activities;
        notifyDataSetChanged();
    }

    public void setSortMode(ListType mode) {
        this.sortMode = mode;
        // Changing the mode only redraws the rows and keeps the held list; loadActivities is what
        // picks a list for the mode.
        notifyDataSetChanged();
    }

    public void setDragListener(HelperOnStartDragListener listener) {
        this.dragListener = listener;
    }

    /**
     * Tab 0 loads session activities, tab 1 past activities and tab 2 done activities, and the
     * boolean passed to the queries is true only in DATED mode. Tab 1 outside DATED mode gets a
     * new empty list. Any other tab number keeps the current list.
     */
    public void loadActivities(int tabPosition) {
        switch (tabPosition) {
            case 0: {
                if (sortMode == ListType.DATED) {
                    activities = StudyRealmQueries.getSessionActivities(context, subjectId, null, true);
                } else {
                    activities = StudyRealmQueries.getSessionActivities(context, subjectId, null, false);
                }

                break;
            } case 1: {
                if (sortMode == ListType.DATED) {
                    activities = StudyRealmQueries.getPastActivities(subjectId);
                } else {
                    activities = new RealmList<>();
                }
                break;
            } case 2: {
                if (sortMode == ListType.DATED) {
                    activities = StudyRealmQueries.getDoneActivities(context, subjectId, null, true);
                } else {
                    activities = StudyRealmQueries.getDoneActivities(context, subjectId, null, false);
                }
            }
        }

        notifyDataSetChanged();
        // The empty-state listener gets true when the chosen list has no rows, for example tab 1
        // in DRAG mode.
        emptyListener.onEmptyStateChanged(activities.isEmpty());
    }
}

/*
 * Shows subject lists in one of several modes, chosen by the constructor: archived, show,
 * show-and-delete, drag or choose. The mode picks the row layout in onCreateViewHolder and the
 * behaviour wired up in onBindViewHolder. Rows open the subject screen, delete themselves, start a
 * drag from the colour swatch, or toggle a single check mark. onItemMove reorders the list through
 * adjacent swaps, inside a Realm transaction when the list is managed by Realm. Only the listener
 * that belongs to the chosen mode is non-null, so each mode's callbacks depend on its own
 * constructor.
 */
package com.pelsavik.easystudy.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.enums.SubjectListMode;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperViewHolder;
import com.pelsavik.easystudy.helpers.SubjectChangedListener;
import com.pelsavik.easystudy.helpers.SubjectsCheckItemListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.subjects.MainSubjectsArchivedShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectShow;
import com.pelsavik.easystudy.navigation.setup.manual.SetupActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collections;

public class SubjectsAdapter extends RecyclerView.Adapter<SubjectsAdapter.SubjectViewHolder> implements
        TouchCallbackHelperAdapter {

    private Context context;

    private SubjectListMode mode;
    /**
     * Set only by the DRAG_MODE constructor; onItemMove calls it, so moves need that constructor.
     */
    private final HelperOnStartDragListener dragListener;
    private final SubjectsCheckItemListener checkListener;
    /**
     * Set only by the show constructor that takes a SubjectChangedListener; every call site checks
     * it for null.
     */
    private final SubjectChangedListener changeListener;

    private RealmList<SubjectModel> subjects;
    /**
     * Read once from the list given to the constructor and used by onItemMove to decide whether a
     * transaction is needed; setSubjects does not update it.
     */
    private boolean managed;

    /**
     * Last tapped holder in CHOOSE_MODE, used to hide its mark when another row is tapped.
     */
    private SubjectViewHolder selectedHolder;

    /**
     * Archived mode: rows show their colour and open the archived subject screen.
     */
    public SubjectsAdapter(Context mContext, RealmList<SubjectModel> mSubjects) {
        context = mContext;

        subjects = mSubjects;
        mode = SubjectListMode.ARCHIVED_MODE;

        dragListener = null;
        checkListener = null;

        managed = mSubjects.isManaged();

        changeListener = null;
    }

    /**
     * Show mode, or show-and-delete mode when showAndDelete is true, with no change listener.
     */
    public SubjectsAdapter(Context mContext, RealmList<SubjectModel> mSubjects, boolean showAndDelete) {
        context = mContext;

        subjects = mSubjects;
        mode = showAndDelete ? SubjectListMode.SHOW_AND_DELETE_MODE : SubjectListMode.SHOW_MODE;

        dragListener = null;
        checkListener = null;

        managed = subjects.isManaged();

        changeListener = null;
    }

    public SubjectsAdapter(Context mContext, RealmList<SubjectModel> mSubjects, boolean showAndDelete,
                           SubjectChangedListener mChangeListener) {
        context = mContext;

        subjects = mSubjects;
        mode = showAndDelete ? SubjectListMode.SHOW_AND_DELETE_MODE : SubjectListMode.SHOW_MODE;

        dragListener = null;
        checkListener = null;

        managed = subjects.isManaged();

        changeListener = mChangeListener;
    }

    /**
     * Drag mode: touching a row's swatch starts a drag through the listener.
     */
    public SubjectsAdapter(Context mContext, RealmList<SubjectModel> mSubjects,
                           HelperOnStartDragListener mDragListener) {
        context = mContext;

        subjects = mSubjects;
        mode = SubjectListMode.DRAG_MODE;

        dragListener = mDragListener;
        checkListener = null;

        managed = mSubjects.isManaged();

        changeListener = null;
    }

    /**
     * Choose mode: tapping a name checks or unchecks that row and reports it to the listener.
     */
    public SubjectsAdapter(Context mContext, RealmList<SubjectModel> mSubjects,
                           SubjectsCheckItemListener mCheckListener) {
        context = mContext;

        subjects = mSubjects;
        mode = SubjectListMode.CHOOSE_MODE;

        checkListener = mCheckListener;
        dragListener = null;

        managed = mSubjects.isManaged();

        changeListener = null;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                int viewType) {
        View subjectView;

        // DRAG_MODE and CHOOSE_MODE have their own layouts; the three view modes share one layout.
        if (mode == SubjectListMode.DRAG_MODE)
            subjectView = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_item_drag_mode,
                    parent, false);
        else if (mode == SubjectListMode.CHOOSE_MODE)
            subjectView = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_item_choose_mode,
                    parent, false);
        else
            subjectView = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_item_view_mode,
                    parent, false);

        return new SubjectViewHolder(subjectView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final SubjectViewHolder holder, final int position) {
        final SubjectModel subject = subjects.get(position);

        holder.nameView.setText(subject.getName());

        if (mode == SubjectListMode.DRAG_MODE) {
            // In DRAG_MODE the swatch gets no colour filter; pressing it starts the drag, and
            // returning true consumes every touch event on the swatch.
            holder.colorView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    dragListener.onStartDrag(holder);

                return true;
            });
        } else if (mode == SubjectListMode.SHOW_MODE ||
                mode == SubjectListMode.SHOW_AND_DELETE_MODE ||
                mode == SubjectListMode.ARCHIVED_MODE) {
            // Hidden first, so only SHOW_AND_DELETE_MODE makes the delete icon visible again
            // below.
            holder.deleteView.setVisibility(View.GONE);
            holder.colorView.setColorFilter(Color.parseColor(subject.getColor().getColorHex()));

            holder.itemView.setClickable(true);

            // The subject id goes in the "id" extra. The request code is 200 from SetupActivity
            // and 400 from MainActivity; from any other host context the tap does nothing.
            if (mode == SubjectListMode.SHOW_MODE) {
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, ActivitySubjectShow.class);
                    intent.putExtra("id", subject.getId());

                    if (context instanceof SetupActivity) {
                        ((SetupActivity) context).startActivityForResult(intent, 200);
                        ((SetupActivity) context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else if (context instanceof MainActivity) {
                        ((MainActivity) context).startActivityForResult(intent, 400);
                        ((MainActivity) context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                });
            } else if (mode == SubjectListMode.SHOW_AND_DELETE_MODE) {
                holder.deleteView.setVisibility(View.VISIBLE);

                holder.deleteView.setOnClickListener(v -> {
                    // Uses the position captured at bind time. notifyItemRangeChanged then rebinds
                    // the rows from that position on, so their handlers capture the shifted
                    // positions. Example: deleting index 1 of four subjects leaves three, and the
                    // row that was at index 2 is rebound as index 1.
                    subjects.remove(position);

                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, subjects.size());

                    if (changeListener != null) {
                        // The listener gets true only when this deletion emptied the list.
                        changeListener.onSubjectChanged(subjects.isEmpty());
                    }

                    AnalyticsHelper.logEvent("study_plan_subject_deleted", "Setup",
                            "a subject was deleted from the study plan");
                });
            } else {
                // Archived rows need an Activity context for the cast and always use request code
                // 400.
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, MainSubjectsArchivedShow.class);
                    intent.putExtra("id", subject.getId());
                    ((Activity) context).startActivityForResult(intent, 400);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                });
            }
        } else if (mode == SubjectListMode.CHOOSE_MODE) {
            // Same single-selection behaviour as SubjectChooseAdapter, with the mark reset to
            // hidden on every bind.
            holder.colorView.setColorFilter(Color.parseColor(subject.getColor().getColorHex()));

            holder.checkView.setVisibility(View.INVISIBLE);

            holder.nameView.setOnClickListener(v -> {
                if (holder.checkView.getVisibility() == View.INVISIBLE) {
                    holder.checkView.setVisibility(View.VISIBLE);

                    checkListener.onSubjectChecked(subject);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);

                    checkListener.onSubjectChecked(null);
                }

                // Same single-selection behaviour as SubjectChooseAdapter. The previously selected
                // row's mark is set to INVISIBLE, so its next tap checks it again.
                if (selectedHolder != holder) {
                    if (selectedHolder != null)
                        selectedHolder.checkView.setVisibility(View.INVISIBLE);

                    selectedHolder = holder;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return subjects != null ? subjects.size() : 0;
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
        // A Realm-managed list can only be changed inside a write transaction, so a default Realm
        // is opened for this move and closed in finally even if the transaction throws.
        if (managed) {
            Realm realm = Realm.getDefaultInstance();

            try {
                realm.executeTransaction((transactionRealm) -> {
                    // Moving one step at a time shifts the items in between by one. Example: from
                    // 1 to 3 swaps (1,2) then (2,3), so the moved item ends at 3 and the old items
                    // 2 and 3 move up to 1 and 2.
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(subjects, i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(subjects, i, i - 1);
                        }
                    }
                });
            } finally {
                realm.close();
            }
        } else {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(subjects, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(subjects, i, i - 1);
                }
            }
        }

        // Called after every move, whether the list is managed or not.
        dragListener.onDragEnded(null);

        // Tells the RecyclerView about the single move from fromPosition to toPosition; returning
        // true accepts it.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Appends the subject and animates the new last row. Any change listener then receives false,
     * since the list is not empty after an add.
     */
    public void addSubject(SubjectModel subject) {
        subjects.add(subject);

        notifyItemInserted(subjects.size() - 1);

        if (changeListener != null) {
            changeListener.onSubjectChanged(subjects.isEmpty());
        }
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setSubjects(RealmList<SubjectModel> subjects) {
        this.subjects = subjects;

        notifyDataSetChanged();
    }

    public RealmList<SubjectModel> getSubjects() {
        return subjects;
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder implements TouchCallbackHelperViewHolder {

        private View itemView;
        private ImageView colorView;
        private TextView nameView;
        private ImageView deleteView;
        private ImageView checkView;

        SubjectViewHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView;

            colorView = itemView.findViewById(R.id.subjects_recycler_view_color);
            nameView = itemView.findViewById(R.id.subjects_recycler_view_name);
            deleteView = itemView.findViewById(R.id.subjects_recycler_view_delete);

            // Only the choose layout's check view is looked up; in other modes checkView stays
            // null and only CHOOSE_MODE code uses it.
            if (SubjectsAdapter.this.mode == SubjectListMode.CHOOSE_MODE) {
                checkView = itemView.findViewById(R.id.subjects_recycler_view_check);
            }
        }

        /**
         * Light grey while the touch helper holds this row, and transparent again when it releases
         * it.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }
}

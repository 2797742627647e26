/*
 * Lists the activities of one study session, either in a show mode with done checkboxes, topic and
 * notes, or in an edit mode where names are typed and rows can be cleared. The constructor loads
 * the session by id and works on detached copies of its activities, so renames, additions and
 * removals stay in memory until saveActivities hands the list to the session and commitDeletions
 * deletes the removed ones from the database. Removing a repeating activity asks whether to drop
 * only this one or also its later repetitions, and the answer is kept per id until commitDeletions
 * reads it. Ticking done in show mode is written to the database at once.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionActivitiesAdapter extends RecyclerView.Adapter<SessionActivitiesAdapter.SessionActivityViewHolder> {

    private Context context;
    /**
     * Detached copies of the session's activities; stays null when no session has the id, and the
     * item count is then zero.
     */
    private RealmList<ActivityModel> activities;
    /**
     * Activities taken out of the list and waiting for commitDeletions.
     */
    private RealmList<ActivityModel> removedActivities;
    /**
     * Per activity id, true to delete later repetitions too and false for this one only; entries
     * are set only for repeating activities.
     */
    private Map<String, Boolean> repetitionChoices;

    /**
     * Picks layout, holder wiring and bind behavior; any mode other than SHOW_MODE is handled as
     * editing.
     */
    private EditMode mode;

    /**
     * The stored session found by id, later used by saveActivities; null if the id matched
     * nothing.
     */
    private StudySessionModel session;

    public SessionActivitiesAdapter(Context context, String sessionId, EditMode mode) {
        this.context = context;
        this.removedActivities = new RealmList<>();
        this.repetitionChoices = new HashMap<>();
        this.mode = mode;

        // copyFromRealm gives copies that stay readable after the instance is closed in finally.
        Realm realm = Realm.getDefaultInstance();
        try {
            session = realm.where(StudySessionModel.class).equalTo("id", sessionId).findFirst();

            if (session != null) {
                List<ActivityModel> activities = realm.copyFromRealm(session.getActivities());
                this.activities = new RealmList<>();
                this.activities.addAll(activities);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Hands the whole in-memory list to the session through the caller's instance; a session must
     * have been found, or session is null here.
     */
    public void saveActivities(Realm realm) {
        session.addActivity(realm, activities);
    }

    /**
     * A managed list may only change inside a transaction, so one is opened; the constructor's
     * list is unmanaged and is appended to directly.
     */
    public void addActivity(ActivityModel activity) {
        if (activities.isManaged()) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            activities.add(activity);
            realm.commitTransaction();

            realm.close();
        } else {
            activities.add(activity);
        }

        notifyDataSetChanged();
    }

    /**
     * Each removed activity is looked up by id, so ones never stored are skipped. No transaction
     * is begun here and Realm deletes only inside one, so the caller must have one open on this
     * thread.
     */
    public void commitDeletions() {
        Realm realm = Realm.getDefaultInstance();

        for (int i = 0; i < removedActivities.size(); i++) {
            ActivityModel activity = removedActivities.get(i);

            ActivityModel realmActivity = realm.where(ActivityModel.class).equalTo("id", activity.getId()).findFirst();

            if (realmActivity != null) {
                // With the repetitions choice, deletes every activity with this one's parentId
                // dated from this one's date up to DateUtils.getMaxDate, this one included.
                if (repetitionChoices.containsKey(realmActivity.getId()) && repetitionChoices.get(realmActivity.getId())) {
                    Date min = realmActivity.getDate();
                    Date max = DateUtils.getMaxDate(context);

                    realm.where(ActivityModel.class).between("date", min, max).equalTo("parentId", realmActivity.getParentId()).findAll().deleteAllFromRealm();
                } else {
                    realmActivity.deleteFromRealm();
                }
            }
        }

        // The pending list is reset after the pass; repetitionChoices keeps its entries.
        this.removedActivities = new RealmList<>();
        realm.close();

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return activities != null ? activities.size() : 0;
    }

    public RealmList<ActivityModel> getActivities() {
        return activities;
    }

    /**
     * Wiring depends on mode and is set once per holder; the listeners find their current row
     * through getAdapterPosition.
     */
    class SessionActivityViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private EditText nameEdit;
        private CheckBox checkbox;
        private ImageView editButton, clearButton;

        private TextView subjectTopic, notes;
        private LinearLayout notesLayout;

        SessionActivityViewHolder(View v) {
            super(v);

            root = (LinearLayout) v;

            nameEdit = v.findViewById(R.id.activities_session_item_name);

            // Show mode: the name is read-only, and a tap on the row, the name or the edit icon
            // opens the activity editor.
            if (mode == EditMode.SHOW_MODE) {
                setEditable(false);

                checkbox = v.findViewById(R.id.activities_session_item_checkbox);
                // setChecked in onBindViewHolder also fires this listener when it changes the
                // state, which writes that state to the database again.
                checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> setDone(isChecked));

                editButton = v.findViewById(R.id.activities_session_item_edit);
                editButton.setOnClickListener(view -> openActivity());

                v.setOnClickListener(view -> openActivity());
                nameEdit.setOnClickListener(view -> openActivity());

                subjectTopic = v.findViewById(R.id.activities_session_subject_topic);
                notes = v.findViewById(R.id.activities_session_notes);
                notesLayout = v.findViewById(R.id.activities_session_notes_layout);

            } else {
                setEditable(true);

                // Each change writes the trimmed name into the in-memory activity at this row;
                // nothing is stored until saveActivities.
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ActivityModel activity = activities.get(getAdapterPosition());
                        activity.setName(nameEdit.getText().toString().trim());
                    }
                });
                // Done on the keyboard hides it and drops focus; other actions return false and
                // keep their default handling.
                nameEdit.setOnEditorActionListener((textView, actionId, event) -> {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        AppUtils.hideKeyboard((Activity) context);

                        nameEdit.clearFocus();
                        return true;
                    }
                    return false;
                });

                // Its click listener is set on each bind, since it needs that row's activity.
                clearButton = v.findViewById(R.id.activities_session_item_clear);
            }
        }

        private void setDone(boolean done){
            // The detached copy follows, so a rebind shows the new state instead of writing the old
            // one back.
            activities.get(getAdapterPosition()).setDone(done);
            Realm realm = Realm.getDefaultInstance();

            try {
                if (done) {
                    // Done state is written to the stored activity found by id, besides the
                    // detached copy above.
                    final ActivityModel activityModel = realm.where(ActivityModel.class).equalTo("id", activities.get(getAdapterPosition()).getId()).findFirst();
                    realm.executeTransaction(r -> activityModel.setDone(true));

                    // Strike-through marks a done name.
                    nameEdit.setPaintFlags(nameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    final ActivityModel activityModel = realm.where(ActivityModel.class).equalTo("id", activities.get(getAdapterPosition()).getId()).findFirst();
                    realm.executeTransaction(r -> activityModel.setDone(false));

                    // Zero clears every paint flag, not only strike-through.
                    nameEdit.setPaintFlags(0);
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }

        /**
         * Opens ActivitiesAdd for this row's activity with request code 400.
         */
        private void openActivity() {
            String id = activities.get(getAdapterPosition()).getId();

            Intent intent = new Intent(context, ActivitiesAdd.class);
            intent.putExtra("activityId", id);
            ((Activity) context).startActivityForResult(intent, 400);
        }

        /**
         * Focus is what lets the name be typed into; show mode turns it off.
         */
        private void setEditable(boolean editable) {
            nameEdit.setFocusable(editable);
            nameEdit.setFocusableInTouchMode(editable);
        }
    }

    @NonNull
    @Override
    public SessionActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // The layout depends on mode alone; all rows share one view type.
        if (mode == EditMode.SHOW_MODE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_session_item_check_mode, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_session_item_edit_mode, parent, false);
        }
        return new SessionActivityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionActivityViewHolder holder, int position) {
        final ActivityModel activity = activities.get(position);

        holder.nameEdit.setText(activity.getName());

        if (mode == EditMode.SHOW_MODE) {
            holder.checkbox.setChecked(activity.isDone());

            if (activity.getSubjectTopic() != null) {
                holder.subjectTopic.setText(activity.getSubjectTopic().getName());
                // Shown again, since a recycled holder may have hidden it.
                holder.subjectTopic.setVisibility(View.VISIBLE);
            } else {
                holder.subjectTopic.setVisibility(View.GONE);
            }

            // Empty or null notes hide the whole notes block.
            if(TextUtils.isEmpty(activity.getNotes())) {
                holder.notesLayout.setVisibility(View.GONE);
            } else {
                holder.notes.setText(activity.getNotes());
                holder.notesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Set on each bind so the click removes the activity now at this row.
            holder.clearButton.setOnClickListener(v -> deleteActivity(activity));
        }
    }

    /**
     * Non-repeating activities are removed at once; repeating ones wait for the dialog, and
     * closing it without a button removes nothing.
     */
    public void deleteActivity(ActivityModel activity) {
        if (!activity.isRepeatOn()) {
            removedActivities.add(activity);
            activities.remove(activity);
            notifyDataSetChanged();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_warning)
                    .setMessage(R.string.dialog_erase_activity_all_sessions)
                    .setPositiveButton(R.string.dialog_erase_activity_from_now, (dialog, which) -> {
                        dialog.dismiss();

                        // True makes commitDeletions also delete this activity's later
                        // repetitions.
                        repetitionChoices.put(activity.getId(), true);
                        removedActivities.add(activity);
                        activities.remove(activity);
                        notifyDataSetChanged();

                        AnalyticsHelper.logEvent("activity_deleted_with_repetition", "Session", "a session activity was deleted with its repetitions");
                    }).setNeutralButton(R.string.dialog_erase_activity_just_this, (dialog, which) -> {
                dialog.dismiss();

                // False keeps the repetitions; only this activity is deleted later.
                repetitionChoices.put(activity.getId(), false);
                removedActivities.add(activity);
                activities.remove(activity);
                notifyDataSetChanged();

                AnalyticsHelper.logEvent("activity_deleted", "Session", "a session activity was deleted");
            }).show();
        }
    }
}

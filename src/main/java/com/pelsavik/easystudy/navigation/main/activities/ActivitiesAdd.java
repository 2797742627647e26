/*
 * Provides a screen that creates or edits a study activity for a subject, optionally tying it to
 * an upcoming study session, a topic, notes, a repetition across the subject's sessions and an
 * alert time. onCreate opens a Realm, sets up the toolbar, binds views and listeners, then
 * loadIntentData reads the intent extras to choose add or edit mode and fill the form. The
 * listener callbacks keep shared fields such as studySession, repeatOn, alertOn and alertCalendar
 * in step with the switches and pickers. The save menu item runs saveActivity, which validates
 * input and writes name, notes and topic synchronously, then persistActivity moves the activity
 * between sessions, builds or updates repeated copies and schedules alarms in one asynchronous
 * transaction before finishing with RESULT_OK. Notes, alerts, repetition and the date picker send
 * users without access to PaymentActivity instead.
 */
package com.pelsavik.easystudy.navigation.main.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.ViewAnimations;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.notifications.ActivitiesAlarmNotification;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All form state lives in fields shared by the listeners, loadIntentData and the save path, so
 * bindViews must run before loadIntentData, which fills the lists and views that bindViews
 * creates.
 */
public class ActivitiesAdd extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; used for deletes and the asynchronous write,
     * while saveActivity and loadIntentData read and write through their own default instances.
     */
    protected Realm realm;
    // UI components
    private Toolbar toolbar;
    private TextInputEditText nameInput;
    private TextInputLayout nameLayout;
    private AutoCompleteTextView topicInput;
    private EditText notesInput;
    private LinearLayout dateRow;
    private TextView dateText;
    private Switch repeatSwitch;
    private Switch alertSwitch;
    private TextView alertTimeText;
    private LinearLayout alertTimeLayout;
    private ImageView repeatInfo;
    // Get intent data
    private ActivityModel activityModel;
    private SubjectModel subjectModel;
    /**
     * Session chosen as the activity's date; null means no date, which disables repetition and
     * stops the alert switch from turning on.
     */
    private StudySessionModel studySession;
    private boolean editMode;
    /**
     * Read from the intent; persistActivity queries the subject by this id on the background
     * Realm.
     */
    private String subjectId;
    /**
     * Either the activity's stored topic, a suggestion the user picked, or a new unsaved model
     * built from typed text; whenever it is non-null, the save path copies it into Realm and adds
     * it to the subject.
     */
    private SubjectTopicModel subjectTopic;
    // Other data
    private RealmList<StudySessionModel> sessions;
    /**
     * Formatted labels for sessions, kept in the same order so a picker position maps back to a
     * session.
     */
    private ArrayList<String> dateLabels;
    /**
     * Mirrors the repeat switch, but is forced back to false when the user lacks access.
     */
    private boolean repeatOn;
    private boolean alertOn;
    /**
     * Full date and time of the alert: updateAlertTime puts the picked hour and minute on the
     * selected session's date.
     */
    private Calendar alertCalendar;
    /**
     * Alert time loaded in edit mode; persistActivity compares it with alertCalendar to decide
     * whether to rewrite alerts for an existing repeat group. Stays null in add mode and for
     * activities without an alert.
     */
    private Calendar previousAlertCalendar;
    /**
     * alertHour and alertMinute start at -1, which validateAlertTime treats as no time picked;
     * edit mode sets them from a stored alert.
     */
    private int alertHour = -1;
    private int alertMinute = -1;
    private ViewGroup hiddenLayout;
    private ViewGroup detailsLayout;
    private View mRootView;
    private Button eraseButton;
    /**
     * Shown from the background transaction through runOnUiThread, then dismissed and set to null
     * in both the success and error callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Looks up the views, creates the empty session and label lists that loadIntentData fills,
     * hides the optional details and alert-time sections, and attaches every listener. The lint
     * suppression covers the notes touch listener, which consumes ACTION_UP without calling
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {

        nameInput = findViewById(R.id.past_activities_edit_name);
        nameLayout = findViewById(R.id.past_activities_edit_name_layout);
        topicInput = findViewById(R.id.past_activities_topic);
        hiddenLayout = findViewById(R.id.past_activities_hidden_layout);
        dateRow = findViewById(R.id.past_activities_edit_date_row);
        dateText = findViewById(R.id.past_activities_edit_date);
        repeatSwitch = findViewById(R.id.past_activities_edit_repeat);
        mRootView = findViewById(android.R.id.content);
        eraseButton = findViewById(R.id.past_activities_edit_erase);
        alertSwitch = findViewById(R.id.past_activities_alert);
        alertTimeText = findViewById(R.id.past_activities_alert_time);
        alertTimeLayout = findViewById(R.id.past_activities_alert_time_layout);
        notesInput = findViewById(R.id.past_activities_edit_notes);
        repeatInfo = findViewById(R.id.past_activities_edit_repeat_info);
        // Created fresh here so the isEmpty checks in loadIntentData fill them exactly once.
        sessions = new RealmList<>();
        dateLabels = new ArrayList<>();
        alertTimeLayout.setVisibility(View.GONE);
        hiddenLayout.setVisibility(View.GONE);

        detailsLayout = findViewById(R.id.subject_topics_add_details_layout);
        // Tapping the collapsed details row hides it and reveals the section holding notes,
        // repetition and alert.
        detailsLayout.setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            hiddenLayout.setVisibility(View.VISIBLE);
        });

        // On finger lift without access, the keyboard is hidden and the payment screen opens with
        // request code 500; returning true consumes the event, so the field does not react to it.
        notesInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && !AppUtils.isAccessGranted(ActivitiesAdd.this)) {
                AppUtils.hideKeyboard(ActivitiesAdd.this);
                Intent intent = new Intent(ActivitiesAdd.this, PaymentActivity.class);
                startActivityForResult(intent, 500);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return true;
            }
            return false;
        });

        // With access, turning the alert on needs a chosen session and reveals the time row, and
        // turning it off hides the row; without access the payment screen opens and the switch is
        // reset.
        alertSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!AppUtils.isAccessGranted(ActivitiesAdd.this)) {
                AppUtils.hideKeyboard(ActivitiesAdd.this);
                Intent intent = new Intent(ActivitiesAdd.this, PaymentActivity.class);
                startActivityForResult(intent, 500);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                alertSwitch.setChecked(false);
            } else if (isChecked) {
                // An alert needs a session because updateAlertTime takes the alert's calendar date
                // from studySession.
                if (studySession == null) {
                    // Only allow alerts for activities with a date
                    alertSwitch.setChecked(false);
                    AppUtils.showSnackbar(mRootView, R.string.snack_alert_empty_date);
                } else {
                    ViewAnimations.fadeIn(alertTimeLayout);
                    alertOn = true;
                }
            } else {
                ViewAnimations.fadeOut(alertTimeLayout);
                alertOn = false;
            }
        });

        // Opens a 24-hour picker seeded with the last chosen hour and minute; the picked time goes
        // through updateAlertTime.
        alertTimeLayout.setOnClickListener(view -> {
            // Show dialog with time picker
            new TimePickerDialog(
                    view.getContext(),
                    (timePicker, hour, minute) ->
                            updateAlertTime(hour, minute, alertTimeText),
                    alertHour, alertMinute, true).show();
        });

        // An anonymous class rather than a lambda, so that `this` is the listener and it can
        // detach and reattach itself around the programmatic uncheck without running again.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Assigned before the access check and reset to false in the no-access branch
                // below.
                repeatOn = isChecked;
                if (!AppUtils.isAccessGranted(ActivitiesAdd.this)) {
                    repeatSwitch.setOnCheckedChangeListener(null);
                    repeatSwitch.setChecked(false);
                    repeatSwitch.setOnCheckedChangeListener(this);
                    repeatOn = false;
                    Intent intent = new Intent(ActivitiesAdd.this, PaymentActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    if (repeatOn) {
                        // Fades the info icon in when repetition turns on; when it turns off the
                        // icon fades out and becomes INVISIBLE, so it keeps its space in the row.
                        ObjectAnimator repeatInfoAnimator = ObjectAnimator.ofFloat(repeatInfo, "alpha", 0f, 1f);
                        repeatInfoAnimator.setDuration(500);
                        repeatInfoAnimator.start();
                        repeatInfo.setVisibility(View.VISIBLE);
                    } else {
                        repeatInfo.animate()
                                .alpha(0f)
                                .setDuration(500)
                                .start();
                        repeatInfo.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        repeatInfo.setOnClickListener(view -> AppUtils.showSnackbar(mRootView, R.string.snack_repeat_info));

        eraseButton.setOnClickListener(view -> confirmDelete());

        dateRow.setOnClickListener(view -> showDatePicker());
    }

    /**
     * Asks before deleting activityModel, which must be non-null; the erase button is hidden in
     * add mode. A non-repeating activity gets a plain confirmation, and a repeating one offers
     * deleting only this occurrence or this and all later ones of its group. Every path cancels
     * alarms before deleting the Realm objects, then returns RESULT_OK and finishes.
     */
    private void confirmDelete() {

        AlertDialog.Builder builder;

        if (!activityModel.isRepeatOn()) {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_delete_activity)
                    .setMessage(R.string.dialog_erase_activity_confirm)
                    .setPositiveButton(R.string.action_delete, (dialog, id) -> {
                        realm.executeTransaction(mRealm -> {
                            // The alarm is cancelled inside the transaction before
                            // deleteFromRealm, while the model can still be read.
                            if (activityModel.isAlertOn()) {
                                ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, activityModel);
                            }
                            activityModel.deleteFromRealm();
                        });
                        dialog.dismiss();

                        AnalyticsHelper.logEvent("activity_deleted", "Session", "a session activity was deleted");

                        setResult(RESULT_OK, getIntent());
                        finish();
                    })
                    .setNegativeButton(R.string.action_cancel, (dialog, id) -> dialog.dismiss());

        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_warning)
                    .setMessage(R.string.dialog_erase_activity_all_sessions)
                    .setNegativeButton(R.string.dialog_erase_activity_from_now, (dialog, id) -> {
                        // The negative button removes this occurrence and every later one sharing
                        // its parentId.
                        realm.executeTransaction(mRealm -> {
                            // Dates from this activity's date up to DateUtils.getMaxDate, both
                            // ends included, so this occurrence is deleted with the later ones and
                            // earlier occurrences stay.
                            RealmResults<ActivityModel> activities =
                                    mRealm.where(ActivityModel.class)
                                            .between("date", activityModel.getDate(), DateUtils.getMaxDate(ActivitiesAdd.this))
                                            .equalTo("parentId", activityModel.getParentId()).findAll();
                            for (ActivityModel a : activities) {
                                if (a.isAlertOn()) {
                                    ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, a);
                                }
                            }
                            // Runs only after each alarm has been cancelled, because the results
                            // cannot be read once they are deleted.
                            activities.deleteAllFromRealm();

                            AnalyticsHelper.logEvent("activity_deleted_with_repetition", "Session", "a session activity was deleted with its repetitions");

                        });
                        dialog.dismiss();
                        setResult(RESULT_OK, getIntent());
                        finish();
                    })
                    .setNeutralButton(R.string.dialog_erase_activity_just_this, (dialog, id) -> {
                        realm.executeTransaction(mRealm -> {
                            if (activityModel.isAlertOn()) {
                                ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, activityModel);
                            }
                            activityModel.deleteFromRealm();
                        });
                        dialog.dismiss();

                        AnalyticsHelper.logEvent("activity_deleted", "Session", "a session activity was deleted");
                        setResult(RESULT_OK, getIntent());
                        finish();
                    });
        }

        builder.show();
    }

    /**
     * The home arrow enabled here is handled in onOptionsItemSelected as a cancel.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fills the autocomplete with the subject's topic names and tracks the choice in subjectTopic.
     * Picking a suggestion stores the topic at the clicked position, and typing a name that is not
     * in the list builds a new unsaved SubjectTopicModel for the subject. Needs subjectModel, so
     * loadIntentData calls it after loading the subject.
     */
    private void setupTopicInput() {

        // Setup items for auto complete
        List<SubjectTopicModel> topics = subjectModel.getSubjectTopicsList();
        List<String> topicItems = new ArrayList<>();
        for (SubjectTopicModel s : topics) {
            topicItems.add(s.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, topicItems);
        topicInput.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Focusing the field opens the full suggestion list without any typing first.
        topicInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                topicInput.showDropDown();
            }
        });
        topicInput.setOnItemClickListener((adapterView, view, position, id) -> {
            // position counts in the filtered suggestions, so the topic is found by its name.
            subjectTopic = topics.get(topicItems.indexOf(adapter.getItem(position)));
            AppUtils.hideKeyboard(ActivitiesAdd.this);
        });
        topicInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke that leaves non-blank text not exactly equal to an existing name
                // replaces subjectTopic with a fresh model; text equal to an existing name picks
                // that topic, and blank text leaves subjectTopic as it was.
                if (!editable.toString().trim().isEmpty() && !topicItems.contains(editable.toString())) {
                    subjectTopic = new SubjectTopicModel(subjectModel.getId());
                    subjectTopic.setName(editable.toString());
                } else if (topicItems.contains(editable.toString())) {
                    subjectTopic = topics.get(topicItems.indexOf(editable.toString()));
                }
            }
        });

    }

    /**
     * Validates the name and alert time, writes the form fields, then hands off to persistActivity
     * for sessions, repetition and alerts. In edit mode, a changed name on a repeating activity
     * that already has a parentId asks whether to rename every occurrence from today on or only
     * this one. Other edits write this activity only, and add mode builds and stores a new
     * ActivityModel. A RealmException from these writes is only logged.
     */
    private void saveActivity() {

        // Separate default instance; its transactions run synchronously on the UI thread, before
        // the asynchronous part starts.
        Realm localRealm = Realm.getDefaultInstance();

        try {

            if (!validateName()) {
                return;
            }

            if (!validateAlertTime()) {
                return;
            }

            String name = nameInput.getText().toString().trim();

            if (editMode) {

                final String activityId = activityModel.getId();

                // For example, renaming a repeating activity that has a parentId from "Read ch. 1"
                // to "Read ch. 2" shows the dialog; keeping the name, or having repetition off,
                // goes straight to the single-activity write below.
                if (!name.equals(activityModel.getName()) && repeatOn && !TextUtils.isEmpty(activityModel.getParentId())) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_chooose)
                            .setMessage(R.string.dialog_activities_edit_msg)
                            .setPositiveButton(R.string.dialog_activities_edit_all, (dialogInterface, i) -> {
                                dialogInterface.dismiss();

                                // Update for all repeating activities (including this one)
                                localRealm.executeTransaction(mRealm -> {

                                    // Fetched again by id so the transaction works on its own
                                    // Realm's object.
                                    ActivityModel activity = mRealm.where(ActivityModel.class).equalTo("id", activityId).findFirst();

                                    // Only occurrences dated from today up to the maximum date are
                                    // renamed; past occurrences keep their old name.
                                    RealmResults<ActivityModel> repeatingActivityModels = mRealm.where(ActivityModel.class)
                                            .between("date", DateUtils.getToday(), DateUtils.getMaxDate(ActivitiesAdd.this))
                                            .equalTo("parentId", activity.getParentId())
                                            .findAll();
                                    for (ActivityModel a : repeatingActivityModels) {
                                        a.setName(name);
                                        mRealm.copyToRealmOrUpdate(a);
                                    }

                                    if (subjectTopic != null) {
                                        // The topic is stored first and the managed copy attached,
                                        // then it is recorded on the subject.
                                        activity.setSubjectTopic(localRealm.copyToRealmOrUpdate(subjectTopic));
                                        StudyRealmQueries.addTopicToSubject(localRealm, subjectModel.getId(), subjectTopic);
                                    }

                                    activity.setName(name);
                                    activity.setNotes(notesInput.getText().toString().trim());

                                    if (!TextUtils.isEmpty(notesInput.getText())) {
                                        AnalyticsHelper.logEvent("activity_notes_added", "Session", "a note was added to a session activity");
                                    }

                                    mRealm.copyToRealmOrUpdate(activity);
                                });
                                // Passing true lets persistActivity schedule alarms for the other
                                // group members when the alert changes.
                                persistActivity(true);
                            })
                            .setNeutralButton(R.string.dialog_activities_edit_just_this, (dialogInterface, i) -> {
                                dialogInterface.dismiss();

                                // Update for the current activity only
                                localRealm.executeTransaction(mRealm -> {

                                    if (subjectTopic != null) {
                                        activityModel.setSubjectTopic(localRealm.copyToRealmOrUpdate(subjectTopic));
                                        StudyRealmQueries.addTopicToSubject(localRealm, subjectModel.getId(), subjectTopic);
                                    }

                                    activityModel.setName(name);
                                    activityModel.setNotes(notesInput.getText().toString().trim());
                                    if (!TextUtils.isEmpty(notesInput.getText())) {
                                        AnalyticsHelper.logEvent("activity_notes_added", "Session", "a note was added to a session activity");
                                    }
                                });

                                // Passing false stops persistActivity from scheduling alarms on
                                // any group member when it updates or creates repeated copies.
                                persistActivity(false);
                            })
                            .show();

                } else {
                    // Regular name edit
                    localRealm.executeTransaction(mRealm -> {

                        if (subjectTopic != null) {
                            activityModel.setSubjectTopic(localRealm.copyToRealmOrUpdate(subjectTopic));
                            StudyRealmQueries.addTopicToSubject(localRealm, subjectModel.getId(), subjectTopic);
                        }

                        activityModel.setName(name);
                        activityModel.setNotes(notesInput.getText().toString().trim());
                        if (!TextUtils.isEmpty(notesInput.getText())) {
                            AnalyticsHelper.logEvent("activity_notes_added", "Session", "a note was added to a session activity");
                        }

                    });
                    AnalyticsHelper.logEvent("activity_edited", "Session", "a session activity was edited");

                    // repeatOn decides whether alert changes are spread over the repeat group.
                    persistActivity(repeatOn);
                }

            } else {
                // Add mode
                localRealm.executeTransaction(mRealm -> {

                    // Create a new activity model
                    activityModel = new ActivityModel(name, subjectModel.getId());

                    if (subjectTopic != null) {
                        activityModel.setSubjectTopic(localRealm.copyToRealmOrUpdate(subjectTopic));
                        StudyRealmQueries.addTopicToSubject(localRealm, subjectModel.getId(), subjectTopic);
                    }

                    // Unlike the edit paths, the notes are stored without trimming.
                    activityModel.setNotes(notesInput.getText().toString());
                    // The date is copied from the session so the stored activity already has a
                    // date before persistActivity attaches it.
                    if (studySession != null) {
                        activityModel.setDate(studySession.getDate());
                    }

                    if (!TextUtils.isEmpty(notesInput.getText())) {
                        AnalyticsHelper.logEvent("activity_notes_added", "Session", "a note was added to a session activity");
                    }
                    // copyToRealm stores a managed copy, while the field keeps the unmanaged
                    // object whose id persistActivity reads.
                    mRealm.copyToRealm(activityModel);

                    AnalyticsHelper.logEvent("activity_added", "Session", "an activity was added to the session");

                });

                persistActivity(repeatOn);
            }

        } catch (RealmException e) {
            e.printStackTrace();
        }

    }

    /**
     * Finishes a save in one asynchronous transaction, first reading the subject, activity, target
     * session and topic again by id on the background Realm. With a session chosen it moves the
     * activity there if needed, applies the alert, and either builds a repeat group over the
     * subject's other sessions or updates alerts of the existing group. Without a session it
     * detaches the activity and clears repetition. Success finishes with RESULT_OK; failure shows
     * a toast and keeps the screen open.
     */
    private void persistActivity(final boolean isRepeating) {

        final String activityId = activityModel.getId();
        // An empty id matches no session, so toSession is null and the detach branch runs.
        final String toSessionId = studySession != null
                ? studySession.getId()
                : "";
        final String subjectTopicId = subjectTopic != null
                ? subjectTopic.getId()
                : "";

        progressDialog = new ProgressDialog(this);

        realm.executeTransactionAsync(bgRealm -> {

            // The dialog belongs to the UI thread, so it is shown from there while the transaction
            // runs in the background.
            runOnUiThread(() -> progressDialog.show());

            SubjectModel subject = bgRealm.where(SubjectModel.class).equalTo("id", subjectId).findFirst();
            ActivityModel a = bgRealm.where(ActivityModel.class).equalTo("id", activityId).findFirst();
            StudySessionModel toSession = bgRealm.where(StudySessionModel.class).equalTo("id", toSessionId).findFirst();
            SubjectTopicModel toSubjectTopic = bgRealm.where(SubjectTopicModel.class).equalTo("id", subjectTopicId).findFirst();


            if (toSession != null) {

                // The activity is moved only when the target differs from its current session;
                // saving again into the same session skips removing and re-adding it.
                if (!toSession.getId().equals(a.getSessionId())) {
                    // Remove activity from old session
                    StudySessionModel session = a.getSession();
                    // Removed from its old session before being added to the new one.
                    if (session != null) session.removeActivity(bgRealm, a);

                    if (toSubjectTopic != null) {
                        a.setSubjectTopic(bgRealm.copyToRealmOrUpdate(toSubjectTopic));
                        StudyRealmQueries.addTopicToSubject(bgRealm, subject.getId(), toSubjectTopic);
                    }

                    // Add activity to new session
                    a.setDate(toSession.getDate());
                    a.setStudySession(toSession);
                    toSession.addActivity(bgRealm, a);

                    for (ActivityModel sessionActivity : toSession.getActivities()) {
                        sessionActivity.toString();
                    }
                }

                updateAlert(a);

                // Reads the field that mirrors the switch, not the isRepeating parameter.
                if (repeatOn) {
                    // Verify repetition
                    if (TextUtils.isEmpty(a.getParentId())) {
                        // Add a copy of the activity to the other sessions of the subject
                        RealmList<StudySessionModel> sessions = StudyPlanHelper.getSessionsForSubject(ActivitiesAdd.this, toSession.getSubjectId(), toSession.getDate());
                        // One id shared by the original and all its copies; the delete and rename
                        // queries use it as the group key.
                        String repeatId = IdGenerator.generateId();
                        for (int i = 0; i < sessions.size(); i++) {
                            StudySessionModel s = sessions.get(i);
                            // The target session already holds the original, so it gets no copy.
                            if (!s.getId().equals(toSessionId)) {
                                // Each copy is built from the original for session s, carrying the
                                // shared group id.
                                final ActivityModel copy = new ActivityModel(a, s, repeatId);

                                if (isRepeating && alertOn) {
                                    copy.setAlertTime(alertCalendar);
                                    ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, copy);
                                    ActivitiesAlarmNotification.scheduleAlarm(ActivitiesAdd.this, copy);
                                } else {
                                    copy.setAlertTime(null);
                                }

                                s.addActivity(bgRealm, copy);
                            }
                        }
                        // The event is logged once for the whole group, not once for each copy.
                        if (isRepeating && alertOn) {
                            AnalyticsHelper.logEvent("activity_alert_added_with_repetition", "Session", "a repeating alert was added to a session activity");
                        }
                        // Set after the copies exist, so this activity joins the group it started.
                        a.setParentId(repeatId);
                        a.setRepeatOn(true);
                        AnalyticsHelper.logEvent("activity_added_with_repetition", "Session", "a repeating activity was added to the session");
                    } else if (previousAlertCalendar != null && previousAlertCalendar.compareTo(alertCalendar) != 0) {
                        // Update alert for repeating activities
                        final RealmResults<ActivityModel> sameRepeat = bgRealm.where(ActivityModel.class)
                                .equalTo("parentId", a.getParentId())
                                .findAll();

                        // Reached for an activity already in a group, and only when an earlier
                        // alert existed and its time changed; every member with the same parentId,
                        // whatever its date, including this activity, gets the new alert or has it
                        // cleared.
                        ActivityModel copyA;
                        for (int i = 0; i < sameRepeat.size(); i++) {
                            copyA = sameRepeat.get(i);

                            if (isRepeating && alertOn) {
                                copyA.setAlertTime(alertCalendar);
                                ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, copyA);
                                ActivitiesAlarmNotification.scheduleAlarm(ActivitiesAdd.this, copyA);
                            } else {
                                copyA.setAlertTime(null);
                                ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, copyA);
                            }
                        }
                        if (isRepeating && alertOn) {
                            AnalyticsHelper.logEvent("activity_alert_added_with_repetition", "Session", "a repeating alert was added to a session activity");
                        }
                    }

                } else {
                    // Disable repetition
                    a.setRepeatOn(false);
                    // Turning repetition off detaches only this activity; the other copies keep
                    // the shared parentId.
                    a.setParentId("");
                }
            } else {
                // No session was chosen: the activity leaves its session's list and loses its
                // date, session and repetition. updateAlert then normally clears the alert,
                // because choosing no date turns the alert switch off.
                if (a != null) {
                    StudySessionModel session = a.getSession();
                    if (session != null) session.getActivities().remove(a);

                    a.setDate(null);
                    a.setStudySession(null);
                    a.setRepeatOn(false);
                    a.setParentId("");

                    updateAlert(a);
                }
            }

        }, () -> {

            // Limpa a referência do progress dialog
            if (progressDialog != null && progressDialog.getWindow() != null) {
                // Dismisses only while the dialog still has a window, then drops the reference.
                progressDialog.dismiss();
            }
            progressDialog = null;

            // Returns the launching intent with RESULT_OK so the caller can refresh.
            setResult(RESULT_OK, getIntent());
            finish();

        }, error -> {

            // Limpa a referência do progress dialog
            if (progressDialog != null && progressDialog.getWindow() != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            error.printStackTrace();
            // The screen stays open so the user can try saving again.
            Toast.makeText(this, getString(R.string.dialog_error_try_again), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Only checked when the alert is on; -1 in either field means the time picker was never used
     * and no alert was stored.
     */
    private boolean validateAlertTime() {
        if (alertOn) {
            if (alertHour == -1 || alertMinute == -1) {
                AppUtils.showSnackbar(mRootView, R.string.snack_alert_empty_time);
                return false;
            }
        }
        return true;
    }

    /**
     * The error is set on the field itself, while success clears the error state of the enclosing
     * layout.
     */
    private boolean validateName() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            nameInput.setError("O nome não pode ser vazio.");
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Runs inside the background transaction. When the alert is on, it stores alertCalendar, then
     * cancels and schedules again so each save registers the alarm from the current time; when
     * off, it clears the stored time and cancels the alarm.
     */
    private void updateAlert(ActivityModel a) {
        // Handle alert time
        if (alertOn) {
            AnalyticsHelper.logEvent("activity_alert_added", "Session", "an alert was added to a session activity");
            a.setAlertTime(alertCalendar);
            ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, a);
            ActivitiesAlarmNotification.scheduleAlarm(ActivitiesAdd.this, a);
        } else {
            a.setAlertTime(null);
            ActivitiesAlarmNotification.cancelAlarm(ActivitiesAdd.this, a);
        }
    }

    /**
     * Shows the no-date entry followed by dateLabels, so the chosen position maps to
     * sessions.get(which - 1); for example, which = 2 selects sessions.get(1), the second listed
     * session. Choosing no date clears the session, unchecks and disables repetition and turns the
     * alert off. Without access, the payment screen opens instead.
     */
    public void showDatePicker() {

        if (AppUtils.isAccessGranted(ActivitiesAdd.this)) {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle("Escolha uma data:");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.select_dialog_item
            );
            arrayAdapter.add(getString(R.string.list_dates_no_date));
            arrayAdapter.addAll(dateLabels);

            builderSingle.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());

            builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                String dateLabel = arrayAdapter.getItem(which);
                dateText.setText(dateLabel);

                if (which > 0) {
                    studySession = sessions.get(which - 1);
                    repeatSwitch.setEnabled(true);
                } else {
                    studySession = null;
                    // Unchecked before being disabled so its listener also resets repeatOn.
                    repeatSwitch.setChecked(false);
                    repeatSwitch.setEnabled(false);
                    alertSwitch.setChecked(false);
                }

                dialog.dismiss();
            });
            builderSingle.create().show();

        } else {
            Intent intent = new Intent(ActivitiesAdd.this, PaymentActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Applies the reverse slide whenever the screen closes, including after save, delete and
     * cancel.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    /**
     * Reads subjectId, activityId and sessionId from the extras. A stored activity with that id
     * means edit mode and fills the form from it; otherwise add mode preselects the session named
     * by sessionId. With no extras the screen closes at once.
     */
    public void loadIntentData() {

        Intent data = getIntent();
        Realm localRealm = Realm.getDefaultInstance();
        if (data.getExtras() != null) {

            Date date = (Date) data.getSerializableExtra("date");
            subjectId = data.getStringExtra("subjectId");
            final String activityId = data.getStringExtra("activityId");
            final String sessionId = data.getStringExtra("sessionId");
            final boolean isScheduled = data.getBooleanExtra("isScheduled", false);
            activityModel = localRealm.where(ActivityModel.class).equalTo("id", activityId).findFirst();
            // A session's activity list opens the edit mode with the activity id alone.
            if (subjectId == null && activityModel != null) subjectId = activityModel.getSubjectId();
            subjectModel = localRealm.where(SubjectModel.class).equalTo("id", subjectId).findFirst();
            // Needs the subject to exist, since subjectModel supplies the id for this session
            // query.
            RealmResults<StudySessionModel> results = localRealm.where(StudySessionModel.class).equalTo("subjectId", subjectModel.getId()).greaterThan("date", DateUtils.addDays(DateUtils.getToday(), -1)).findAll();
            // The isEmpty guards keep the lists from being filled twice if this runs again.
            if (sessions.isEmpty()) {
                sessions.addAll(results);
            }
            if (dateLabels.isEmpty()) {
                for (StudySessionModel s : sessions) {
                    dateLabels.add(DateUtils.formatWeekdayDayMonth(s.getDate()));
                }
            }

            // Setup topic input for current subject
            setupTopicInput();

            // Edit mode: the form is filled from the stored activity.
            if (activityModel != null) {

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.past_activities_edit_title));
                }
                editMode = true;
                nameInput.setText(activityModel.getName());
                subjectTopic = activityModel.getSubjectTopic();
                if (subjectTopic != null) {
                    topicInput.setText(subjectTopic.getName());
                }
                notesInput.setText(activityModel.getNotes());
                // A dated activity restores its session, repetition and alert state.
                if (activityModel.getDate() != null) {
                    dateText.setText(DateUtils.formatWeekdayDayMonth(activityModel.getDate()));
                    studySession = activityModel.getSession();
                    repeatOn = activityModel.isRepeatOn();
                    // Checking the switch runs its listener, which sets repeatOn again and,
                    // without access, turns repetition back off and opens the payment screen.
                    repeatSwitch.setChecked(repeatOn);
                    alertOn = activityModel.isAlertOn();
                    if (repeatOn) {
                        repeatInfo.setVisibility(View.VISIBLE);
                    } else {
                        repeatInfo.setVisibility(View.INVISIBLE);
                    }
                    // Always created so updateAlertTime can set fields on it later.
                    alertCalendar = Calendar.getInstance();
                    if (alertOn) {
                        // Checking runs the alert listener, which reveals the time row because
                        // studySession is already set.
                        alertSwitch.setChecked(true);
                        alertCalendar.setTime(activityModel.getAlertTime());
                        alertTimeText.setText(DateUtils.formatTime(alertCalendar.getTime()));
                        alertHour = alertCalendar.get(Calendar.HOUR_OF_DAY);
                        alertMinute = alertCalendar.get(Calendar.MINUTE);
                        // Set initial previous alert
                        previousAlertCalendar = Calendar.getInstance();
                        previousAlertCalendar.setTime(activityModel.getAlertTime());
                    }
                } else {
                    studySession = null;
                    repeatSwitch.setChecked(false);
                    repeatSwitch.setEnabled(false);
                    dateText.setText(getString(R.string.list_dates_no_date));
                    repeatInfo.setVisibility(View.INVISIBLE);
                    alertCalendar = Calendar.getInstance();
                }
                // The details section stays collapsed only when it would show no notes, repetition
                // or alert.
                if (TextUtils.isEmpty(notesInput.getText()) && !repeatOn && !alertOn) {
                    hiddenLayout.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.VISIBLE);
                } else {
                    hiddenLayout.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.GONE);
                }
            } else {

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.title_add_activity));
                }
                editMode = false;

                subjectTopic = null;
                // A missing or unknown sessionId gives null, which shows the no-date label.
                studySession = localRealm.where(StudySessionModel.class).equalTo("id", sessionId).findFirst();
                if (studySession == null) {
                    dateText.setText(getText(R.string.list_dates_no_date));
                } else {
                    dateText.setText(DateUtils.formatWeekdayDayMonth(studySession.getDate()));
                }
                repeatOn = false;
                repeatSwitch.setChecked(false);
                repeatInfo.setVisibility(View.INVISIBLE);
                alertCalendar = Calendar.getInstance();
                alertOn = false;
                previousAlertCalendar = null;
                // -1 marks that no alert time has been picked yet.
                alertHour = -1;
                alertMinute = -1;
            }

            // Nothing to erase when adding.
            if (!editMode) {
                eraseButton.setVisibility(View.GONE);
            }

            // Reported once here and again on every onResume.
            String screenName = editMode ? "Activity - Edit Activity" : "Activity - Add Activity";
            AnalyticsHelper.setCurrentScreen(this, screenName);

        } else {
            finish();
        }
    }

    /**
     * Formats the label by parsing "hours:mins" and reformatting it as HH:mm; for example, 9 and 5
     * give "9:5", shown as "09:05". Stores the hour and minute, then sets alertCalendar to that
     * time with seconds and milliseconds zeroed on the chosen session's date. Needs a non-null
     * studySession, which the alert switch requires before the time row appears.
     */
    public void updateAlertTime(int hours, int mins, TextView view) {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        String timeSet = hours + ":" + mins;

        try {
            view.setText(timeFormat.format(timeFormat.parse(timeSet)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        alertHour = hours;
        alertMinute = mins;

        // Change alert date to session date
        Calendar sessionCalendar = Calendar.getInstance();
        sessionCalendar.setTime(studySession.getDate());

        // Example: picking 18:30 for a session on some day yields that day at 18:30:00.000,
        // whatever date alertCalendar held before.
        alertCalendar.set(Calendar.HOUR_OF_DAY, hours);
        alertCalendar.set(Calendar.MINUTE, mins);
        alertCalendar.set(Calendar.SECOND, 0);
        alertCalendar.set(Calendar.MILLISECOND, 0);
        alertCalendar.set(Calendar.DATE, sessionCalendar.get(Calendar.DATE));
        alertCalendar.set(Calendar.MONTH, sessionCalendar.get(Calendar.MONTH));
        alertCalendar.set(Calendar.YEAR, sessionCalendar.get(Calendar.YEAR));
    }

    /**
     * No result is set here, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    /**
     * The order matters: the toolbar must exist before loadIntentData sets its title, and
     * bindViews must run before loadIntentData fills the views and lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_edit);

        realm = Realm.getDefaultInstance();

        // Configura a toolbar
        setupToolbar();

        // Recupera as Views
        bindViews();

        // Recupera os dados do Intent
        loadIntentData();
    }

    /**
     * The inflated menu provides action_save, handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        AppUtils.tintMenu(this, menu, 0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the Realm opened in onCreate; the separate instances opened in saveActivity and
     * loadIntentData are not closed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    /**
     * Reports the screen again on each return to it, using the mode set in loadIntentData.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String screenName = editMode ? "Activity - Edit Activity" : "Activity - Add Activity";
        AnalyticsHelper.setCurrentScreen(this, screenName);
    }

    /**
     * Home cancels and closes; save runs saveActivity, which closes the screen only after the
     * asynchronous write succeeds, and waits for the user's choice when a rename dialog is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        } else if (itemId == R.id.action_save) {
            saveActivity();
        }
        return super.onOptionsItemSelected(item);
    }
}

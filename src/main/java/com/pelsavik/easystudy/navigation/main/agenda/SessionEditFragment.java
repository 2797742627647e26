package com.pelsavik.easystudy.navigation.main.agenda;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SessionActivitiesAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.TextMask;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectsTotal;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * This is a Fragment that is called by the parent activity {@code MainAgendaSession}, and is
 * responsible for displaying information about a {@link StudySessionModel}, or allowing the user
 * to edit its details.
 * <p></p>
 * This Fragment also has callback methods to the parent activity.
 */

public class SessionEditFragment extends Fragment {

    private TextView dateView, timeView, addActivityButton;
    private EditText activityNameInput;
    private StudySessionModel session;
    private RecyclerView activitiesRecycler;
    private ScrollView scrollView;
    private SessionEditListener sessionEditListener;
    private MainAgendaSession sessionHost;

    private int year, month, day;
    private long studyTime;
    /**
     * The calendar holds the date chosen for the session. It is cleared to midnight before saving
     * and is also stamped on new activities.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

    private Realm realm;

    public SessionEditFragment() {
        // Default empty constructor
    }

    /**
     * Click listener for the "add activity" button. It will show the {@code EditText} in it's
     * visibility.
     */
    private View.OnClickListener showActivityInputListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Show the activity name input
            activityNameInput.setVisibility(View.VISIBLE);
            // Scroll to the bottom and make the button add the activity
            scrollView.scrollTo(0, scrollView.getBottom());
            // After the input is shown, the same button adds the typed activity. addActivity
            // switches it back to showing the input.
            addActivityButton.setOnClickListener(addActivityClickListener);
        }
    };

    /**
     * Click listener for the add activity button. It will call the add activities method.
     */
    private View.OnClickListener addActivityClickListener = view -> addActivity();

    /**
     * Listener for clicking on the delete button.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(sessionHost);
            deleteDialog.setTitle(R.string.title_delete_session);
            deleteDialog.setMessage(R.string.dialog_delete_session_msg);
            deleteDialog.setPositiveButton(getString(R.string.action_delete), (dialog, which) -> {
                // Dismiss the dialog
                dialog.dismiss();
                // Don't allow the removal of a session while there's an active chronometer
                if (session.hasChronometer()) {
                    // Give a little warning, so the user knows what is happening
                    Toast.makeText(sessionHost, R.string.session_delete_failed, Toast.LENGTH_LONG).show();
                } else {
                    // Run a realm transaction
                    realm.executeTransaction(realm -> {
                        // This session may have activities registered with it that must be deleted
                        realm.where(ActivityModel.class)
                                .equalTo("session.id", session.getId())
                                .findAll().deleteAllFromRealm();
                        // This session may also have review topics registered with it
                        realm.where(ReviewTopicModel.class)
                                .equalTo("sessionId", session.getId())
                                .findAll().deleteAllFromRealm();
                        // Get the session number of this session
                        int currentSessionNumber = session.getSessionNumber();
                        // Get all subsequent session numbers for the subject, and change accordingly
                        RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class)
                                .greaterThan("sessionNumber", currentSessionNumber)
                                .equalTo("subjectId", session.getSubjectId())
                                .findAll();
                        // Inside this loop the variable hides the session field. It refers to each
                        // later session, not the one being deleted.
                        for (StudySessionModel session : sessions) {
                            session.removeSessionNumber();
                        }
                        // The subject's total (the details made it) counts this session too, so "session N of M" shrinks with it
                        realm.where(SubjectsTotal.class).equalTo("subjId", session.getSubjectId()).findFirst().addCount(-1);
                        // Delete the current session
                        session.deleteFromRealm();
                    });
                    // Finish the activity
                    sessionHost.finish();
                }
            });

            deleteDialog.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = deleteDialog.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(sessionHost, R.color.lighter_red));
        }
    };

    /**
     * Callback for finishing the date selection on the datePickerDialog
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The calendar and the separate year, month and day fields are both updated. The
            // fields seed the picker the next time it opens. The month is zero-based, as in
            // Calendar.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            SessionEditFragment.this.year = year;
            SessionEditFragment.this.month = month;
            SessionEditFragment.this.day = day;
            updateDateText();
        }
    };


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            sessionEditListener = (SessionEditListener) context;
            // Keep a reference to the host only when it is a MainAgendaSession
            if (context instanceof MainAgendaSession) {
                sessionHost = (MainAgendaSession) context;
            }
        } catch (ClassCastException e) {
            // The original exception is replaced with a clearer message about the required
            // interface.
            throw new ClassCastException(context.toString()
                    + " must implement SessionEditListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_agenda_session_edit, container, false);
        // Retain the instance across configuration changes
        setRetainInstance(true);
        setHasOptionsMenu(true);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_save) {
            // Firstly, add the typed activity, if any
            try {
                // Text still typed in the input but not yet added is added before saving, so it is
                // not lost.
                if (!TextUtils.isEmpty(activityNameInput.getText()))
                    addActivity();

                // Time of day is removed before the date is stored. Sessions are then compared by
                // day, as in the agenda lookup by date.
                DateUtils.clearCalendarTime(calendar);

                // Store edits to realm
                realm.executeTransaction(realm -> {
                    // Let the adapter save its activities
                    SessionActivitiesAdapter adapter = (SessionActivitiesAdapter) activitiesRecycler.getAdapter();

                    // If the adapter is null, this throws before any write, and the transaction is
                    // cancelled.
                    if (!Objects.requireNonNull(adapter).getActivities().isEmpty()) {
                        // Store the activities on realm
                        adapter.saveActivities(realm);
                    }

                    // Delete all the activities that were marked to be deleted
                    adapter.commitDeletions();

                    // This handles whether the study time has changed or not
                    session.setStudyTime(studyTime);
                    // Set the date the user has chosen
                    session.setDate(calendar.getTime());

                    // Remove the agenda entry for the session date
                    AgendaModel agenda = realm.where(AgendaModel.class)
                            .equalTo("date", session.getDate())
                            .findFirst();

                    if (agenda != null) agenda.deleteFromRealm();
                });

                // Remove all agenda entries
                StudyPlanHelper.deleteAllAgenda();

                SessionActivitiesAdapter adapter = (SessionActivitiesAdapter) activitiesRecycler.getAdapter();
                // This runs in a second transaction, after the agenda is cleared, so every
                // activity, including ones just saved, carries the session's new date.
                if (adapter != null && adapter.getItemCount() > 0) {
                    // Alter the stored activities of the session (the adapter holds detached copies) to set its new date
                    RealmList<ActivityModel> list = session.getActivities();
                    realm.executeTransaction(r -> {
                        for (ActivityModel activity : list) {
                            activity.setDate(calendar.getTime());
                        }
                    });
                }

                // The listener is told only after all writes succeed. A RealmException shows a
                // toast and keeps the fragment open.
                getSessionEditListener().onSessionEdited();
            } catch (RealmException e) {
                // Failed to store session information
                e.printStackTrace();
                // Inform the user
                Toast.makeText(sessionHost, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                return true;
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * This method binds the views on the object {@code rootView}.
     *
     * @param rootView the inflated fragment root view, from the {@code onCreateView} callback.
     */
    private void setupViews(View rootView) {
        // Get the session object
        session = sessionHost.getSession();
        // Get its time
        studyTime = session.getStudyTime();
        // Setup the activities list
        setupActivitiesList(rootView);
        // Get views
        TextView sessionNameView = rootView.findViewById(R.id.agenda_session_edit_session_name);

        Button deleteButton = rootView.findViewById(R.id.agenda_session_delete);

        activityNameInput = rootView.findViewById(R.id.agenda_session_edit_activity_name);

        dateView = rootView.findViewById(R.id.agenda_session_edit_date);
        timeView = rootView.findViewById(R.id.agenda_session_edit_time);
        addActivityButton = rootView.findViewById(R.id.agenda_session_edit_add_activity);

        // Bind the views
        sessionNameView.setText(session.getName());
        activityNameInput.setOnEditorActionListener((v, actionId, event) -> {
            // Add the activity when the keyboard's done action is pressed
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addActivity();
                return true;
            }

            return false;
        });
        // The activity input starts hidden and is revealed by the add button.
        activityNameInput.setVisibility(View.GONE);
        bindDate();
        timeView.setText(DateUtils.formatDurationHm(session.getStudyTime()));
        timeView.setOnClickListener(v -> showTimeEditDialog());

        deleteButton.setOnClickListener(deleteClickListener);
        addActivityButton.setOnClickListener(showActivityInputListener);
    }

    @Override
    public void onDetach() {
        sessionEditListener = null;
        sessionHost = null;
        realm = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Get the realm again if there's no reference to it
        if (realm == null)
            realm = sessionHost.getRealm();
    }

    /**
     * Gets the realm reference from the parent activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Try to get reference to realm again
        realm = sessionHost.getRealm();
    }

    public SessionEditListener getSessionEditListener() {
        return sessionEditListener;
    }

    /**
     * This method binds the values to the {@code dateView}, as well as setting up its listener,
     * in view to allow the user to update the study session date.
     */
    private void bindDate() {
        // Bind to the views
        dateView.setText(formatDate(DateUtils.toCalendar(session.getDate())));
        // Get the study session date on the current calendar
        calendar.setTime(session.getDate());
        // Get the earliest day a study session can be set
        final Date minDate = DateUtils.getMinDate(sessionHost);
        // Get Date values
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dateView.setOnClickListener(view -> {
            // The dialog starts with its arguments in day, month, year order. The updateDate call
            // right after sets the correct year, month and day.
            DatePickerDialog dialog = new DatePickerDialog(view.getContext(), dateSetListener, day, month, year);
            // Apply the minimum date
            dialog.getDatePicker().setMinDate(minDate.getTime());
            dialog.getDatePicker().updateDate(year, month, day);
            dialog.show();
        });
    }

    /**
     * Shows an alert dialog box allowing the user to change the study time of the session.
     */
    private void showTimeEditDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(sessionHost);
        dialogBuilder.setTitle(R.string.chronometer_finished_alert_title);

        // Layout to display on the dialog
        View layout = getLayoutInflater().inflate(R.layout.alert_edit_chronometer_short, null);
        dialogBuilder.setView(layout);
        // Get and bind the EditText widget
        EditText inputChronometerEdit = layout.findViewById(R.id.edit_chronometer_short_edit);
        // Get the chronometer time as a formatted string
        String chronometerValue = DateUtils.formatDurationCompact(studyTime);
        // Setup the text format watcher before setting the text
        inputChronometerEdit.addTextChangedListener(TextMask.createMaskWatcher("##h ##m", inputChronometerEdit));
        inputChronometerEdit.setText(chronometerValue);

        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Ensure length of 7 => 00h 00m
            if (Objects.requireNonNull(inputChronometerEdit.getText()).length() == 7) {
                // Parse the input into a readable format
                String[] parsed = TextMask.splitIntoChunks(TextMask.stripTimeSeparators(inputChronometerEdit.getText().toString()), 2);
                // Update the label
                timeView.setText(inputChronometerEdit.getText());
                // Update the variable as seconds
                studyTime = DateUtils.hmToSeconds(Integer.parseInt(parsed[0]), Integer.parseInt(parsed[1]));
            } else {
                // Incomplete input leaves the label and studyTime unchanged.
                AppUtils.showToast(sessionHost, getString(R.string.dialog_error_try_again));
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = dialogBuilder.create();

        // Add a listener on the EditText to only enable the button if the input is complete
        addTimeInputValidator(inputChronometerEdit, dialog);
        dialog.show();
    }

    /**
     * Updates the label of the {@code dateView}.
     */
    private void updateDateText() {
        dateView.setText(formatDate(calendar));
    }

    /**
     * Adds checks to the {@code input} EditText of the {@code showTimeEditDialog}, to ensure that
     * the {@code OK} button is not enabled if the input is considered invalid.
     *
     * @param input   a reference to an EditText widget, inflated on a custom dialog layout def.
     * @param dialog  a reference to an {@code AlertDialog} created with the {@code
     *                showTimeEditDialog} method.
     */
    private void addTimeInputValidator(EditText input, AlertDialog dialog) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState(input, dialog);
            }

            /**
             * Updates the state [enabled/disabled] of the OK button of the alert dialog.
             *
             * @param input  a reference to an EditText widget, inflated on a custom dialog layout def.
             * @param dialog a reference to an {@code AlertDialog} created with the {@code showTimeEditDialog} method.
             */
            private void updateButtonState(EditText input, AlertDialog dialog) {
                // The button is enabled only at full mask length. Any shorter input disables it.
                if (input.length() == 7) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(sessionHost, R.color.purple_blue));
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);
                }
            }
        });
    }

    /**
     * Adds an activity to the session, by creating the required RealmObject and adding it
     * to the adapter list. It also hides the keyboard and modifies the UI accordingly.
     */
    private void addActivity() {
        // Create a realm activity model with the given data, add it to the adapter; an empty name
        // adds nothing
        if (!TextUtils.isEmpty(activityNameInput.getText())) {
            ActivityModel activity = new ActivityModel(activityNameInput.getText().toString(), calendar.getTime(), session);
            SessionActivitiesAdapter adapter = (SessionActivitiesAdapter) activitiesRecycler.getAdapter();
            adapter.addActivity(activity);
        }
        // Hide the keyboard, if it is visible
        AppUtils.hideKeyboard(sessionHost);
        // Clear focus to allow the editText to be resumed focus on every call of the showInputListener
        activityNameInput.clearFocus();
        // Clear the text on the input
        activityNameInput.setText("");
        // Hide the inputfield
        activityNameInput.setVisibility(View.GONE);
        AnalyticsHelper.logEvent("activity_added", "Session", "an activity was added to the session");
        // Restore the listener that shows the input
        addActivityButton.setOnClickListener(showActivityInputListener);
    }

    /**
     * Converts a {@code Calendar} object to a formatted string
     *
     * @param date the calendar object to be formatted
     * @return a String representation of the date on the widget.
     */
    private String formatDate(Calendar date) {
        // The date is shown in day/month/year order in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return sdf.format(date.getTime());
    }

    /**
     * Sets up the adapter and the recyclerview for the Fragment.
     *
     * @param rootView the fragment root view.
     */
    private void setupActivitiesList(View rootView) {
        scrollView = rootView.findViewById(R.id.action_session_edit_scroll);
        activitiesRecycler = rootView.findViewById(R.id.agenda_session_edit_recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(sessionHost);

        // The adapter loads the activities by session id in edit mode. Deletions stay pending
        // until commitDeletions runs on save.
        SessionActivitiesAdapter activitiesAdapter = new SessionActivitiesAdapter(sessionHost, session.getId(), EditMode.EDIT_MODE);

        activitiesRecycler.setAdapter(activitiesAdapter);
        activitiesRecycler.setLayoutManager(linearLayoutManager);
    }

    /**
     * Interface to allow for the communication between the parent Activity and Fragment
     */
    public interface SessionEditListener {
        void onSessionEdited();
    }
}

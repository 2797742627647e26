/*
 * Screen for creating or editing a goal made of an objective text, a subject (or an "all subjects"
 * entry) and a deadline day, stored with Realm. onCreate loads the goal when a "goalId" extra is
 * passed; setupToolbar and setupViews then build the subject dialog and date picker, and
 * populateFields copies the loaded goal into them. The menu action calls saveGoal, which checks
 * the inputs and writes in an async Realm transaction, while the delete button asks for
 * confirmation before removing the goal. The caller gets RESULT_OK after a save, 999 after a
 * delete and RESULT_CANCELED on back.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainGoalsAddObjectiveGoal extends AppCompatActivity {

    /**
     * Unmanaged copies of the active subjects, in the same order as the first entries of
     * subjectAdapter, so any adapter index below subjects.size() is also an index into this list.
     */
    private List<SubjectModel> subjects;
    /**
     * -1 means no subject chosen, 0 to subjects.size()-1 picks a real subject, and subjects.size()
     * picks the appended all-subjects entry. With 3 active subjects the adapter holds 4 rows and
     * index 3 means all subjects.
     */
    private int selectedSubject;
    private EditText objectiveInput;
    private TextView subjectText;
    private TextView periodText;
    private AlertDialog.Builder subjectDialog;
    private ArrayAdapter<SubjectModel> subjectAdapter;
    /**
     * Holds the chosen day at midnight; setupViews sets it to today and populateFields replaces it
     * with the edited goal's deadline.
     */
    private Calendar deadline;
    private View rootLayout;
    private Button deleteButton;
    /**
     * Managed Realm object being edited, or null when adding; its presence decides the toolbar
     * title, the menu, the delete button and the initial field values.
     */
    private GoalModel goal;
    /**
     * Non-empty only in edit mode; saveGoal and its success callbacks test it to choose update
     * versus insert and which analytics event to log.
     */
    private String goalId;
    private boolean isEditMode;
    private final Calendar now = Calendar.getInstance();
    /**
     * Month is zero-based as Calendar uses it; these three seed the date picker and are refreshed
     * in setupViews and whenever a date is picked.
     */
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH);
    int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);

    /**
     * `which` is an adapter index, so tapping the last row stores subjects.size() and saveGoal
     * treats it as the all-subjects choice.
     */
    DialogInterface.OnClickListener subjectSelectListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedSubject = which;
                    String name = subjectAdapter.getItem(which).getName();
                    subjectText.setText(name);
                    dialog.dismiss();
                }
            };

    /**
     * Writes only when the objective is non-empty, a subject is chosen and a deadline exists;
     * otherwise it shows a warning dialog and nothing is stored.
     */
    private void saveGoal() {
        if (!TextUtils.isEmpty(objectiveInput.getText()) &&
                selectedSubject != -1 && deadline != null) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.show();

            final Realm realm = Realm.getDefaultInstance();

            try {
                Realm.Transaction transaction;
                Realm.Transaction.OnSuccess onSuccessCallback;
                Realm.Transaction.OnError onErrorCallback;

                // The last adapter row was picked, so the goal gets the dummy id "500"; the else
                // branch is the same except that it takes the id from subjects.
                if (selectedSubject == subjects.size()) {
                    transaction = new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The goal is looked up again by id on the transaction's own Realm
                            // instance and its fields are changed on that managed object.
                            if (!TextUtils.isEmpty(goalId)) {
                                GoalModel realmGoal = realm.where(GoalModel.class)
                                        .equalTo("id", goalId).findFirst();
                                realmGoal.setSubjectId("500");
                                realmGoal.setObjectiveName(objectiveInput.getText().toString().trim());
                                realmGoal.setDeadline(deadline.getTime());

                                realm.copyToRealmOrUpdate(realmGoal);
                            } else {
                                // New goal built from the subject id, DateUtils.getToday(), the
                                // trimmed objective and the deadline's time.
                                realm.copyToRealm(
                                        new GoalModel("500", DateUtils.getToday(),
                                                objectiveInput.getText().toString().trim(),
                                                deadline.getTime()));
                            }
                        }
                    };

                    // Runs after the commit: logs an update or an add, hands RESULT_OK back and
                    // closes the screen.
                    onSuccessCallback = new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            if (!TextUtils.isEmpty(goalId)) {
                                // If goalId is not empty, it means that a goal was being updated
                                AnalyticsHelper.logEventWithParams(
                                        "goal_update",
                                        "Goals",
                                        "a goal was updated",
                                        new String[]{"type",
                                                "objective and deadline"});
                            } else {
                                // Or adding a goal
                                AnalyticsHelper.logEventWithParams(
                                        "goal_add",
                                        "Goals",
                                        "a goal was added",
                                        new String[]{"type",
                                                "objective and deadline"});
                            }

                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    // On failure only a toast is shown; the screen stays open with its inputs so
                    // the user can try again.
                    onErrorCallback = new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            progressDialog.dismiss();
                            Toast.makeText(MainGoalsAddObjectiveGoal.this,
                                    R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    };
                } else {
                    transaction = new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            if (!TextUtils.isEmpty(goalId)) {
                                GoalModel realmGoal = realm.where(GoalModel.class)
                                        .equalTo("id", goalId).findFirst();
                                realmGoal.setSubjectId(subjects.get(selectedSubject).getId());
                                realmGoal.setObjectiveName(objectiveInput.getText().toString().trim());
                                realmGoal.setDeadline(deadline.getTime());

                                realm.copyToRealmOrUpdate(realmGoal);
                            } else {
                                String subjectId = subjects.get(selectedSubject).getId();
                                realm.copyToRealm(
                                        new GoalModel(subjectId, DateUtils.getToday(),
                                                objectiveInput.getText().toString().trim(),
                                                deadline.getTime()));
                            }
                        }
                    };

                    onSuccessCallback = new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            if (!TextUtils.isEmpty(goalId)) {

                                AnalyticsHelper.logEventWithParams(
                                        "goal_update",
                                        "Goals",
                                        "a goal was updated",
                                        new String[]{"type",
                                                "objective and deadline"});
                            } else {

                                AnalyticsHelper.logEventWithParams(
                                        "goal_add",
                                        "Goals",
                                        "a goal was added",
                                        new String[]{"type",
                                                "objective and deadline"});
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    onErrorCallback = new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            progressDialog.dismiss();
                            Toast.makeText(MainGoalsAddObjectiveGoal.this,
                                    R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    };
                }

                // The transaction and both callbacks were chosen above, so this one call serves
                // both branches.
                realm.executeTransactionAsync(transaction, onSuccessCallback, onErrorCallback);

            } finally {
                realm.close();
            }
        } else {
            AppUtils.showTitledAlertDialog(this,
                    getString(R.string.alert_warning),
                    getString(R.string.error_goal_fields_empty));
        }
    }

    /**
     * Asks for confirmation, then deletes the loaded goal in a synchronous transaction and closes
     * the screen.
     */
    private void confirmDeleteGoal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_activity_delete_goal);
        builder.setMessage(R.string.dialog_delete_goal_msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // goal is the object loaded in onCreate; this runs only in edit mode,
                        // because populateFields attaches this dialog to the delete button only
                        // when goal is not null.
                        goal.deleteFromRealm();

                        AnalyticsHelper.logEventWithParams(
                                "goal_deleted",
                                "Goals",
                                "a goal was deleted",
                                new String[]{"type",
                                        "objective and deadline"});

                        // 999 lets the calling screen tell a deletion apart from a save, which
                        // returns RESULT_OK.
                        setResult(999);
                        finish();
                    }
                });
            }
        });
        // Cancelling only closes the dialog; the goal is left untouched.
        builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // getButton needs the dialog to be shown first.
        dialog.show();

        // Change the text color of Delete Button in Dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.lighter_red));
    }

    /**
     * Builds the subject dialog and date picker with today as the default deadline, then calls
     * populateFields so an edited goal overrides those defaults.
     */
    private void setupViews() {
        // Reset to "nothing chosen" before populateFields may set it from the edited goal.
        selectedSubject = -1;
        RealmList<SubjectModel> activeSubjects = StudyRealmQueries.getActiveSubjects();
        // copyFromRealm gives detached copies, so the list and adapter hold plain objects.
        subjects = Realm.getDefaultInstance().copyFromRealm(activeSubjects);
        rootLayout = findViewById(R.id.goals_add_goal_layout);
        deleteButton = findViewById(R.id.goals_add_delete);
        objectiveInput = findViewById(R.id.goals_add_goal_objective);
        subjectText = findViewById(R.id.goals_add_goal_select_subject);
        periodText = findViewById(R.id.goals_add_goal_select_period);
        deadline = Calendar.getInstance();

        subjectDialog = new AlertDialog.Builder(this);
        subjectDialog.setTitle(R.string.select_a_subject);

        subjectAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        subjectAdapter.addAll(subjects);

        // Added after all real subjects so its adapter index equals subjects.size(), which
        // saveGoal and populateFields depend on.
        SubjectModel allSubjectsDummy = new SubjectModel("500");
        allSubjectsDummy.setName(getString(R.string.all_subjects));

        subjectAdapter.add(allSubjectsDummy);

        subjectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subjectDialog.show();
            }
        });

        final Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        dayOfMonth = now.get(Calendar.DAY_OF_MONTH);

        // Sets deadline and periodText to today, so a new goal has a deadline even if the user
        // never opens the picker.
        setDeadline(year, month, dayOfMonth);

        final DatePickerDialog datePickerDialog =
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfM) {
                        // Keeps deadline and the year, month and day fields in step with the
                        // picked date.
                        setDeadline(year, monthOfYear, dayOfM);
                        dayOfMonth = dayOfM;
                        month = monthOfYear;
                        MainGoalsAddObjectiveGoal.this.year = year;
                    }
                }, year, month, dayOfMonth);

        // Dates before DateUtils.getMinDateMillis cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(DateUtils.getMinDateMillis(this));

        periodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        // Must come last: it needs subjectDialog and subjectAdapter and overwrites the default
        // deadline and texts.
        populateFields();
    }

    private void populateFields() {
        // Edit mode: copies the goal's objective, subject name, deadline and short deadline text
        // into the views.
        if (goal != null) {
            objectiveInput.setText(goal.getObjectiveName());
            subjectText.setText(goal.getSubjectName(this));
            deadline.setTime(goal.getDeadline());
            periodText.setText(goal.getDeadlineTextMini());

            // The "500" id marks the all-subjects entry; other ids are searched among active
            // subjects, and if none matches selectedSubject stays -1, so saving warns until a
            // subject is picked again.
            if (!goal.getSubjectId().equals("500")) {
                for (int i = 0; i < subjects.size(); i++) {
                    if (subjects.get(i).getId().equals(goal.getSubjectId())) {
                        selectedSubject = i;
                        break;
                    }
                }
            } else {
                selectedSubject = subjects.size();
            }

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteGoal();
                }
            });
        } else {
            // Nothing to delete when adding, so the button is hidden.
            deleteButton.setVisibility(View.GONE);
        }

        // With a known choice the dialog opens with that row checked; otherwise it shows a plain
        // list.
        if (selectedSubject != -1) {
            subjectDialog.setSingleChoiceItems(subjectAdapter, selectedSubject, subjectSelectListener);
        } else {
            subjectDialog.setAdapter(subjectAdapter, subjectSelectListener);
        }

        // IME_ACTION_DONE is the same action the listener below tests, so the keyboard's action key
        // hides the keyboard and moves focus to the root layout instead of leaving the cursor in
        // the field.
        objectiveInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        objectiveInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        objectiveInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(MainGoalsAddObjectiveGoal.this);
                    rootLayout.requestFocus();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Must run after goal is loaded in onCreate, because the title depends on it.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Hide Toolbar's title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar.setTitle(goal != null ? R.string.title_edit_goal : R.string.title_add_goal);
    }

    /**
     * Sets the day and clears the time to midnight. Month is zero-based, so setDeadline(y, 0, 5)
     * stores 5 January of y at 00:00:00.000 and shows "05/01/" plus the last two digits of y.
     */
    private void setDeadline(int year, int month, int dayOfMonth) {
        deadline.set(Calendar.YEAR, year);
        deadline.set(Calendar.MONTH, month);
        deadline.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        deadline.set(Calendar.HOUR_OF_DAY, 0);
        deadline.set(Calendar.MINUTE, 0);
        deadline.set(Calendar.SECOND, 0);
        deadline.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        periodText.setText(sdf.format(deadline.getTime()));
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_goals_add_objective);

        String screenName;

        // Any extras at all switch to edit mode; the "goalId" extra is expected to name a stored
        // goal.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            goalId = extras.getString("goalId");
            goal = Realm.getDefaultInstance().where(GoalModel.class).equalTo("id", goalId)
                    .findFirst();
            // goalId is taken again from the loaded object, so it matches the stored id used by
            // the update queries.
            goalId = goal.getId();
            isEditMode = true;
            screenName = "Goals - Edit Goal (Hours)";
        } else {
            isEditMode = false;
            screenName = "Goals - Add Goal (Hours)";
        }

        AnalyticsHelper.setCurrentScreen(this, screenName);

        // Toolbar first and views second, both after goal is loaded, since each reads goal.
        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Edit mode shows a save action and add mode an add action; both reach saveGoal.
        if (goal != null) {
            menuInflater.inflate(R.menu.menu_save, menu);
        } else {
            menuInflater.inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
            // saveGoal itself decides between insert and update from goalId.
            case R.id.action_save:
                saveGoal();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen again each time the activity returns to the foreground, using the
        // mode fixed in onCreate.
        if (isEditMode) {
            AnalyticsHelper.setCurrentScreen(this, "Goals - Edit Goal (Hours)");
        } else {
            AnalyticsHelper.setCurrentScreen(this, "Goals - Add Goal (Hours)");
        }
    }
}

/*
 * Creates a new subject or edits an existing one, collecting a name, a color and a review schedule
 * that is either a cycle count (once, twice, three times) or a set of fixed weekdays. Intent
 * extras switch the screen into edit mode, where the subject is loaded by its "id" extra and the
 * dialog callbacks are replayed to fill the views. The chooser dialogs report back through the
 * listener methods, which update the shared fields and the change flags. saveSubject validates,
 * writes to Realm, rebuilds the user's study cycle and may regenerate the study plan, while
 * archiveSubject marks the subject archived in a background transaction.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.helpers.PerWeekDayListener;
import com.pelsavik.easystudy.helpers.ResultColorInterface;
import com.pelsavik.easystudy.helpers.ResultCycleDayListener;
import com.pelsavik.easystudy.helpers.ResultDayDialogListener;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.DayModel;
import com.pelsavik.easystudy.models.realm.SubjectIdModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

public class ActivitySubjectAdd extends AppCompatActivity implements ResultColorInterface, ResultCycleDayListener,
        ResultDayDialogListener, PerWeekDayListener {

    /**
     * Null in add mode until saveSubject builds it; in edit mode it is the stored subject found by
     * id.
     */
    private SubjectModel subject;
    private TextInputEditText cycleInput, nameInput;
    private TextInputLayout nameLayout, cycleLayout;
    private String colorHex;
    private ReviewCycle cycle;
    private TextView colorChooser;
    private ImageView colorImage;
    /**
     * cycleSelected tells which schedule kind is active: true for a cycle count, false for fixed
     * weekdays. colorChanged decides whether the color dialog gets a preselected color. In edit
     * mode hasChanges gates saving, and scheduleChanged picks the result code and whether the plan
     * may be regenerated.
     */
    private boolean editing = false, cycleSelected = false, colorChanged = false, hasChanges, hasConflict = false, scheduleChanged;
    private Button archiveButton;
    /**
     * Chosen weekdays, kept as an unmanaged list; stays null while only a cycle count has been
     * picked.
     */
    private RealmList<DayModel> days;
    /**
     * Any text change in the name or cycle field counts as a change, including the setText calls
     * made by the dialog callbacks.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            hasChanges = true;
        }
    };


    /**
     * Any extras at all turn on edit mode, so the "id" extra is expected to name an existing
     * subject. A stored cycle of -1 means fixed weekdays and 1 to 3 map to the cycle enums; any
     * other value leaves cycle at INVALID, so saving fails validateCycle until a schedule is
     * chosen.
     */
    private void loadIntentData() {

        Intent intent = getIntent();
        String screenName;
        if (intent.getExtras() != null) {
            setTitle(getString(R.string.subject_add_title_edit));
            editing = true;
            subject = StudyPlanHelper.findSubjectById(intent.getStringExtra("id"));

            nameInput.setText(subject.getName());

            if (subject.getCycle() == -1) {
                onDaysSelected(subject.getDays());
            } else {
                if (subject.getCycle() == 1) {
                    onCycleDayResult(ReviewCycle.ONCE);
                } else if (subject.getCycle() == 2) {
                    onCycleDayResult(ReviewCycle.TWICE);
                } else if (subject.getCycle() == 3) {
                    onCycleDayResult(ReviewCycle.THREE_TIMES);
                }
            }

            // Also sets colorChanged, so the color dialog opens with this color preselected.
            onColorResult(subject.getColor().getColorHex(), subject.getColor().getName());

            // setupViews hid the archive button, so it has to run before this method; only an
            // existing subject can be archived.
            archiveButton.setVisibility(View.VISIBLE);
            // The replayed callbacks above set these flags, so they are reset here to make a
            // freshly opened edit screen count as unchanged.
            hasChanges = false;
            scheduleChanged = false;
            screenName = "Subjects - Edit Subject";
        }else {
            editing = false;
            screenName = "Subjects - Add Subject";
        }

        AnalyticsHelper.setCurrentScreen(this, screenName);
    }

    private void setupViews() {

        scheduleChanged = false;
        colorHex = "";
        // INVALID keeps validateCycle failing until a schedule is picked, and the empty colorHex
        // makes an added subject get a random color.
        cycle = ReviewCycle.INVALID;

        nameInput = findViewById(R.id.add_subject_name);
        nameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtils.hideKeyboard(ActivitySubjectAdd.this);
                nameInput.clearFocus();
                hasChanges = true;
                return true;
            }
            return false;
        });
        nameInput.addTextChangedListener(textWatcher);
        nameLayout = findViewById(R.id.add_subject_name_layout);

        cycleLayout = findViewById(R.id.add_subject_cycle_layout);

        colorImage = findViewById(R.id.add_subject_color);

        cycleInput = findViewById(R.id.add_subject_cycle);
        cycleInput.setOnClickListener(view -> {

            CycleChooserDialog dialog = CycleChooserDialog.newInstance();

            Bundle bundle = new Bundle();
            // Passes the current cycle count so the dialog can show the existing choice.
            bundle.putInt("cycleType", cycle.getTimes());

            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "cycleDialog");

        });
        cycleInput.addTextChangedListener(textWatcher);

        colorChooser = findViewById(R.id.add_subject_choose_color);
        colorChooser.setOnClickListener(view -> {

            ColorPickerDialog dialog = ColorPickerDialog.newInstance();

            // No arguments are passed before any color has been set, so in add mode the first
            // opening has no preselection.
            if (colorChanged) {
                Bundle bundle = new Bundle();
                bundle.putString("color", colorHex);
                dialog.setArguments(bundle);
            }

            dialog.show(getSupportFragmentManager(), "colorDialog");

        });

        // Built once and reused; the positive button reads subject when it is clicked, which can
        // only happen in edit mode, where the button is visible and subject is loaded.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_archive_subject_msg)
                .setPositiveButton(R.string.archive, (dialogInterface, which) -> archiveSubject(subject.getId()))
                .setNegativeButton(android.R.string.no, (dialogInterface, which) -> { });

        archiveButton = findViewById(R.id.add_subject_archive);
        archiveButton.setOnClickListener(view -> dialog.show());
        archiveButton.setVisibility(View.GONE);
    }

    /**
     * Ends any open transaction on this thread's instance before queuing the async one. The
     * transaction body runs on a background thread, so the progress dialog is shown through
     * runOnUiThread. The id is put back into the intent so the caller receives it with RESULT_OK.
     * The finally block runs as soon as the transaction is queued, not when it completes.
     */
    protected void archiveSubject(String id) {
        Realm realm = Realm.getDefaultInstance();
        ProgressDialog dialog = new ProgressDialog(ActivitySubjectAdd.this);

        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }

        try {
            realm.executeTransactionAsync(helperRealm -> {
                this.runOnUiThread(dialog::show);

                SubjectModel archivedSubject = helperRealm.where(SubjectModel.class).equalTo("id", id).findFirst();

                getIntent().putExtra("id", archivedSubject.getId());

                archivedSubject.setArchived(DateUtils.getToday());
            }, () -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                AnalyticsHelper.logEvent("subject_archived", "Subject",
                        "a subject was archived");
                // Success path: set the result, close the screen, clear the agenda through
                // StudyPlanHelper and confirm with a toast.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                StudyPlanHelper.deleteAllAgenda();
                Toast.makeText(this, R.string.alert_subject_archived_success, Toast.LENGTH_SHORT).show();
            }, e -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                e.printStackTrace();
                Toast.makeText(this, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
            });
        } finally {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            realm.close();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The menu item is disabled while the save runs and re-enabled in the finally block. Add mode
     * always goes ahead; edit mode goes ahead only if hasChanges. Because of short-circuiting,
     * validateCycle is skipped when the name is empty, so only the name error is shown at first.
     */
    private void saveSubject(MenuItem item) {
        Realm realm = Realm.getDefaultInstance();

        try {
            item.setEnabled(false);

            if ((!editing || hasChanges) && validateName() && validateCycle()) {
                // Whether a study date is already set; this picks the per-day limit handed to
                // validation: getSubjectsPerDay() when it is not set, null when it is.
                boolean dateSet = PreferencesHelper.isDateAlreadySet(this);


                if (editing) {
                    if (hasChanges) {


                        // Only weekday schedules are checked for conflicts; a cycle schedule
                        // never conflicts.
                        if (!cycleSelected)
                            hasConflict = !dateSet ? StudyPlanHelper.validateSubjectDays(this,
                                    subject, days, StudyPlanHelper.getSubjectsPerDay()) :
                                    StudyPlanHelper.validateSubjectDays(this, subject, days, null);
                        else
                            hasConflict = false;

                        if (!hasConflict) {

                            realm.executeTransaction(helperRealm -> {
                                // Decides whether the study plan must be rebuilt and has to run
                                // before the old days are deleted below. Example: the same cycle
                                // count, with old days [Mon checked, Tue unchecked] and new days
                                // [Mon checked, Tue checked], differs at index 1, so the flag ends
                                // up true.
                                boolean regenerateStudyPlanRequest = true;

                                if (subject.getCycle() == cycle.getTimes()) {
                                    if (days != null) {
                                        if (subject.getDays().size() == days.size()) {
                                            //looks inside lists
                                            regenerateStudyPlanRequest = false;
                                            for (int i = 0; i < subject.getDays().size(); i++) { //Compara cada dia
                                                DayModel oldDay = subject.getDays().get(i);
                                                DayModel newDay = days.get(i);

                                                if (oldDay.isChecked() != newDay.isChecked()) {
                                                    regenerateStudyPlanRequest = true;
                                                    break;
                                                } else {
                                                    regenerateStudyPlanRequest = false;
                                                }
                                            }

                                        } else {
                                            regenerateStudyPlanRequest = true;
                                        }
                                    } else { //days == null
                                        // With no weekday list and an unchanged cycle count,
                                        // nothing about the schedule changed, so no rebuild is
                                        // requested.
                                        regenerateStudyPlanRequest = false;
                                    }
                                } else {
                                    regenerateStudyPlanRequest = true;
                                }

                                //Delete list se houver
                                if (!subject.getDays().isEmpty()) {
                                    // Old day objects are removed from Realm before the new ones
                                    // are attached, so stale rows are not left behind.
                                    subject.getDays().deleteAllFromRealm();
                                }

                                if (cycleSelected) {
                                    if (cycle == ReviewCycle.ONCE) {
                                        subject.setCycle(ReviewCycle.ONCE);
                                        AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                                "Subject", "opted for subject per cycle",
                                                new String[]{"cycle_type", "once"});
                                    } else if (cycle == ReviewCycle.TWICE) {
                                        subject.setCycle(ReviewCycle.TWICE);
                                        AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                                "Subject", "opted for subject per cycle",
                                                new String[]{"cycle_type", "twice"});
                                    } else {
                                        subject.setCycle(ReviewCycle.THREE_TIMES);
                                        AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                                "Subject", "opted for subject per cycle",
                                                new String[]{"cycle_type", "three times"});
                                    }

                                    String name = nameInput.getText().toString();
                                    // In edit mode the name is saved as typed on a cycle schedule;
                                    // only the weekday branch below capitalizes it.
                                    subject.setName(name);

                                    // The old color object is deleted and a new one is created
                                    // instead of being edited in place.
                                    subject.getColor().deleteFromRealm();
                                    ColorModel colorModel = helperRealm.createObject(ColorModel.class);
                                    colorModel.setName(colorChooser.getText().toString().trim());
                                    colorModel.setColor(colorHex);
                                    subject.setColor(colorModel);
                                } else {
                                    String name = nameInput.getText().toString();
                                    // validateName guarantees a non-empty name, so substring(0, 1)
                                    // cannot fail; "history" becomes "History" and the rest is
                                    // left as typed.
                                    String nameCapitalized =
                                            name.substring(0, 1).toUpperCase() +
                                                    name.substring(1);
                                    subject.setName(nameCapitalized);

                                    subject.getColor().deleteFromRealm();
                                    ColorModel colorModel = helperRealm.createObject(ColorModel.class);
                                    colorModel.setName(colorChooser.getText().toString().trim());
                                    colorModel.setColor(colorHex);
                                    subject.setColor(colorModel);

                                    // copyToRealmOrUpdate returns managed copies, which are
                                    // wrapped in a RealmList before being attached to the subject.
                                    List<DayModel> managedDays = helperRealm.copyToRealmOrUpdate(days);
                                    RealmList<DayModel> savedDays =
                                            new RealmList<>(managedDays.toArray(new DayModel[days.size()]));
                                    subject.setDays(savedDays);

                                    subject.setCycle(ReviewCycle.NONE);

                                    for (DayModel day : savedDays) {
                                        AnalyticsHelper.logEventWithParams("subject_fixed_day_selected",
                                                "Subject", "opted for subject per day of study",
                                                new String[]{"selected_day", day.getName()});
                                    }
                                }

                                helperRealm.copyToRealmOrUpdate(subject);

                                // Rebuilds the cycle from all active subjects and stores it in the
                                // settings row as a list of subject ids through toSubjectIds.
                                RealmList<SubjectModel> subjects = StudyPlanHelper.buildStudyCycle(this, StudyRealmQueries.getActiveSubjects());
                                UserSettings settings = helperRealm.where(UserSettings.class).findFirst();
                                if (settings != null) {
                                    List<SubjectIdModel> subjectIds = helperRealm.copyToRealmOrUpdate(StudyPlanHelper.toSubjectIds(subjects));
                                    RealmList<SubjectIdModel> finalList = new RealmList<>();
                                    finalList.addAll(subjectIds);
                                    settings.setUserCycle(finalList);

                                    AnalyticsHelper.logEvent("subject_edited", "Subject",
                                            "a subject was edited");

                                    StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(settings.getSubjectsPerDay().toArray()));

                                    // Result 300 reports a schedule change and 750 an edit without
                                    // one. When regenerating, the return skips finish(), so in
                                    // that case this activity is not finished here.
                                    if (scheduleChanged) {
                                        setResult(300);
                                        if (regenerateStudyPlanRequest) { //only rebuilds the study plan if the days or cycle changed
                                            StudyPlanHelper.regenerateStudyPlan(this, false,
                                                    null, null);
                                            return;
                                        }
                                    } else {
                                        setResult(750);
                                    }
                                } else {
                                    setResult(750);
                                }

                                finish();
                            });
                        }else {
                            // A day conflict leaves the screen open with result 0
                            // (RESULT_CANCELED) so the user can choose other days.
                            setResult(RESULT_CANCELED);
                        }
                    }
                } else {

                    // Add mode has no stored subject to exclude, so only the per-day limits are
                    // checked; a cycle schedule never conflicts.
                    if (!cycleSelected)
                        hasConflict = !dateSet ? StudyPlanHelper.validateDayLimits(this,
                                days, StudyPlanHelper.getSubjectsPerDay()) :
                                StudyPlanHelper.validateDayLimits(this, days, null);
                    else {
                        hasConflict = false;
                    }

                    if (!hasConflict) {

                        // Built unmanaged in memory and persisted in a single transaction below.
                        subject = new SubjectModel();

                        // Without a user choice a random color is applied through onColorResult,
                        // which also updates the views and colorHex.
                        if (TextUtils.isEmpty(colorHex)) {
                            ColorModel colorModel = AppUtils.randomColor(this);
                            onColorResult(colorModel.getColorHex(), colorModel.getName());
                        }

                        if (cycleSelected) {
                            if (cycle == ReviewCycle.ONCE) {
                                subject.setCycle(ReviewCycle.ONCE);
                                AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                        "Subject", "opted for subject per cycle",
                                        new String[]{"cycle_type", "once"});
                            } else if (cycle == ReviewCycle.TWICE) {
                                subject.setCycle(ReviewCycle.TWICE);
                                AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                        "Subject", "opted for subject per cycle",
                                        new String[]{"cycle_type", "twice"});
                            } else {
                                subject.setCycle(ReviewCycle.THREE_TIMES);
                                AnalyticsHelper.logEventWithParams("subject_cycle_selected",
                                        "Subject", "opted for subject per cycle",
                                        new String[]{"cycle_type", "three times"});
                            }

                            String colorName = colorChooser.getText().toString().trim();
                            ColorModel colorModel = new ColorModel(colorName, colorHex);

                            String subjectName = nameInput.getText().toString();
                            // Cycle branch: only the first letter is upper-cased, so "hISTORY"
                            // becomes "HISTORY"; the weekday branch below also lowercases the
                            // rest, which gives "History".
                            String subjectNameCapitalized =
                                    subjectName.substring(0, 1).toUpperCase() +
                                            subjectName.substring(1);

                            subject.setName(subjectNameCapitalized);
                            subject.setColor(colorModel);
                        } else {
                            String colorName = colorChooser.getText().toString().trim();
                            ColorModel colorModel = new ColorModel(colorName, colorHex);

                            String subjectName = nameInput.getText().toString();
                            String subjectNameCapitalized =
                                    subjectName.substring(0, 1).toUpperCase() +
                                            subjectName.substring(1).toLowerCase();

                            subject.setName(subjectNameCapitalized);
                            subject.setColor(colorModel);

                            subject.setDays(days);

                            subject.setCycle(ReviewCycle.NONE);

                            for (DayModel dayModel : days) {
                                AnalyticsHelper.logEventWithParams("subject_fixed_day_selected",
                                        "Subject",
                                        "opted for subject per day of study",
                                        new String[]{"selected_day", dayModel.getName()});
                            }
                        }

                        //Inserção da matéria
                        realm.executeTransaction(helperRealm -> helperRealm.copyToRealmOrUpdate(subject));

                        setResult(Activity.RESULT_OK);

                        AnalyticsHelper.logEvent("subject_added", "Subject",
                                "A subject was added");

                        // Once a study date exists, the new subject is merged into the user cycle
                        // and the plan is regenerated. That path does not call finish() here, and
                        // it expects a UserSettings row to exist.
                        if (dateSet) { //if date is set
                            UserSettings settings = realm.where(UserSettings.class).findFirst();

                            // Subjects-per-day are taken from settings before buildStudyCycle
                            // runs.
                            StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(settings.getSubjectsPerDay().toArray()));

                            RealmList<SubjectModel> subjects = StudyPlanHelper.buildStudyCycle(this, StudyRealmQueries.getActiveSubjects());
                            realm.executeTransaction(helperRealm -> {
                                List<SubjectIdModel> subjectIds = helperRealm.copyToRealmOrUpdate(StudyPlanHelper.toSubjectIds(subjects));
                                RealmList<SubjectIdModel> finalList = new RealmList<>();
                                finalList.addAll(subjectIds);
                                settings.setUserCycle(finalList);
                            });
                            StudyPlanHelper.regenerateStudyPlan(this, false, null, null);
                        } else {
                            finish();
                        }
                    }
                }

            } else {
                if (editing) {
                    Toast.makeText(this, R.string.add_subject_change_something_alert,
                            Toast.LENGTH_SHORT).show();
                }

            }
        } finally {
            item.setEnabled(true);
            realm.close();
        }
    }

    /**
     * Shows the error under the field, or clears it when the name is filled in; the result feeds
     * the save gate.
     */
    private boolean validateName() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            nameLayout.setError(getString(R.string.error_name_cannot_be_empty));
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * INVALID is the only rejected value; ONCE, TWICE, THREE_TIMES and NONE (fixed days) all pass.
     */
    private boolean validateCycle() {
        if (cycle == ReviewCycle.INVALID) {
            cycleLayout.setError(getString(R.string.error_define_your_cicle));
            return false;
        } else {
            cycleLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * setupViews must run before loadIntentData, which writes into the views it looks up and shows
     * the archive button that setupViews hid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subject);

        setupToolbar();

        invalidateOptionsMenu();

        setupViews();

        loadIntentData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_save, menu);
        AppUtils.tintMenu(this, menu, null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up reports result 0 to the caller, whatever was edited.
                setResult(RESULT_CANCELED);
                onBackPressed();
                return true;
            case R.id.action_save:
                saveSubject(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, editing ? "Subjects - Edit Subject" : "Subjects - Add Subject");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that closes this screen, including saves and archiving, uses the reverse
        // slide animation.
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    /**
     * Managed day lists are detached with copyFromRealm so they can be held and edited outside a
     * transaction and saved later. Choosing days switches the schedule to NONE, clears
     * cycleSelected and marks both the subject and the schedule as changed.
     */
    @Override
    public void onDaysSelected(RealmList<DayModel> days) {

        RealmList<DayModel> list;
        if (days.isManaged()) {
            Realm helper = Realm.getDefaultInstance();

            List<DayModel> detachedDays = helper.copyFromRealm(days);
            helper.close();

            list = new RealmList<>();
            list.addAll(detachedDays);
        }else {
            list = days;
        }

        // The summary text is built from the incoming list, which holds the same days as the copy.
        String daysExpressed = SubjectModel.getDaysText(days);

        this.days = list;
        this.cycle = ReviewCycle.NONE;
        cycleInput.setText(daysExpressed);
        cycleSelected = false; //cicle n foi escolhido
        hasChanges = true;
        scheduleChanged = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onWeekDaySelected() {
        CycleDayDialog cycleDayDialog;

        if (subject != null) {
            // In edit mode the dialog gets the subject id so it can start from that subject's
            // days.
            cycleDayDialog = CycleDayDialog.newInstanceWithId(subject.getId());
        } else {
            cycleDayDialog = CycleDayDialog.newInstance();
        }

        cycleDayDialog.show(getSupportFragmentManager(), "cycleDay");
    }

    @Override
    public void onCycleDayResult(ReviewCycle cycle) {
        switch (cycle) {
            case ONCE:
                cycleInput.setText(getString(R.string.subject_cycle_once));
                break;
            case TWICE:
                cycleInput.setText(getString(R.string.subject_cycle_twice));
                break;
            case THREE_TIMES:
                cycleInput.setText(getString(R.string.subject_cycle_three_times));
                break;
            default:
                // Any value other than the three counts clears the field text, while cycle is
                // still set to that value below.
                cycleInput.setText("");
                break;
        }

        this.cycle = cycle;
        cycleSelected = true;
        hasChanges = true;
        scheduleChanged = true;

        // Re-run so an earlier "define your cycle" error clears once a valid count is picked.
        validateCycle();
    }

    @Override
    public void onColorResult(String colorHex, String colorName) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // callers must pass a valid hex color.
        colorImage.setColorFilter(Color.parseColor(colorHex));
        this.colorHex = colorHex;
        colorChooser.setText(colorName);
        colorChanged = true;
        hasChanges = true;
    }
}

/*
 * Edits the study period, a start and an end date, and the list of no-study vacation ranges, then
 * writes both and regenerates the agenda. onCreate must call setupViews before loadVacations.
 * setupViews installs an empty VacationsAdapter and puts the stored min and max dates into the
 * calendars, pickers and labels. loadVacations then fills the adapter from Realm and sets the two
 * lists that checkForChanges compares. Picker callbacks, the add-dates dialogs and the adapter's
 * onDataChanged all lead to checkForChanges, which drives the save item. Saving validates the
 * range, asks for confirmation when something changed, and then writes everything through
 * saveStudyDates.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.adapters.VacationsAdapter;
import com.pelsavik.easystudy.helpers.DataChangeListener;
import com.pelsavik.easystudy.models.realm.VacationsModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainSettingsStudyDates extends AppCompatActivity implements DataChangeListener {

    /**
     * Set once either inline picker reports a date and never cleared afterwards, even if the old
     * date is picked back. Together with vacationsChanged it decides whether saving asks for
     * confirmation.
     */
    private boolean datesChanged;
    private boolean vacationsChanged;
    /**
     * Enabled state of the save item, read in onPrepareOptionsMenu. Update it through
     * setSaveEnabled so the menu is redrawn.
     */
    private boolean saveEnabled;

    private RecyclerView vacationsRecycler;
    private LinearLayout addDatesButton;

    /**
     * Bounds of the study period. They are loaded from DateUtils and passed through
     * clearCalendarTime; the inline pickers later change only year, month and day, so the time
     * fields stay as set there.
     */
    private Calendar initialDate;
    private Calendar finalDate;

    private DatePicker initialDatePicker;
    private DatePicker finalDatePicker;

    private TextView initialDateText;
    private TextView finalDateText;

    /**
     * Separate copy of the vacations taken at load time; checkForChanges compares it with
     * savedVacations.
     */
    private RealmList<VacationsModel> currentVacations;
    /**
     * Refers to the same list object that loadVacations hands to the adapter.
     */
    private RealmList<VacationsModel> savedVacations;

    /**
     * Label texts captured at the end of setupViews. Changes to the study period are detected by
     * comparing the displayed labels with these strings, not the calendars.
     */
    private String initialDateSaved;
    private String finalDateSaved;

    private boolean isRangeValid() {
        // The test is strictly greater, so an end date equal to the start date gives 0 and is
        // rejected.
        return finalDate.compareTo(initialDate) > 0;
    }

    private void setupViews() {
        // Main Layout Views

        datesChanged = false;
        vacationsChanged = false;

        initialDateText = findViewById(R.id.vacations_plan_initial_date);
        finalDateText = findViewById(R.id.vacations_plan_final_date);

        LinearLayout initialDateLayout = findViewById(R.id.vacations_plan_initial_date_layout);
        LinearLayout finalDateLayout = findViewById(R.id.vacations_plan_final_date_layout);

        initialDatePicker = findViewById(R.id.vacations_initial_date_picker);
        finalDatePicker = findViewById(R.id.vacations_final_date_picker);

        vacationsRecycler = findViewById(R.id.vacations_recyclerview);
        addDatesButton = findViewById(R.id.vacations_add_dates);

        // The stored range holds the day before the plan's first day and the day after its last
        // day (DateUtils.initDateRange); the screen shows and edits the plan's own days.
        initialDate = Calendar.getInstance();
        initialDate.setTime(DateUtils.addDays(DateUtils.getMinDate(this), 1));
        DateUtils.clearCalendarTime(initialDate);

        finalDate = Calendar.getInstance();
        finalDate.setTime(DateUtils.addDays(DateUtils.getMaxDate(this), -1));
        DateUtils.clearCalendarTime(finalDate);

        initialDateText.setText(DateUtils.formatDateSlash(initialDate.getTime()));
        finalDateText.setText(DateUtils.formatDateSlash(finalDate.getTime()));

        // Starts with an empty list that loadVacations replaces. The adapter must already exist
        // then, because loadVacations casts getAdapter() to VacationsAdapter.
        vacationsRecycler.setAdapter(new VacationsAdapter(this, new RealmList<VacationsModel>(), this));
        vacationsRecycler.setLayoutManager(new LinearLayoutManager(this));

        initialDatePicker.init(initialDate.get(Calendar.YEAR),
                initialDate.get(Calendar.MONTH),
                initialDate.get(Calendar.DAY_OF_MONTH),
                initialDateListener);

        finalDatePicker.init(finalDate.get(Calendar.YEAR),
                finalDate.get(Calendar.MONTH),
                finalDate.get(Calendar.DAY_OF_MONTH),
                finalDateListener);

        addDatesButton.setOnClickListener(addDatesClickListener);

        // Both inline pickers start hidden; tapping their date rows toggles them.
        initialDatePicker.setVisibility(View.GONE);
        finalDatePicker.setVisibility(View.GONE);

        initialDateLayout.setOnClickListener(initialPickerToggle);
        finalDateLayout.setOnClickListener(finalPickerToggle);

        // Captured after the labels are filled, so an untouched screen compares equal in
        // checkForChanges.
        initialDateSaved = initialDateText.getText().toString();
        finalDateSaved = finalDateText.getText().toString();

        // Sets the flag directly instead of calling checkForChanges, which needs the vacation
        // lists that loadVacations has not set yet.
        setSaveEnabled(false);
    }

    private void adjustToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setSaveEnabled(boolean status) {
        saveEnabled = status;

        invalidateOptionsMenu();
    }

    /**
     * Sets the date and zeroes every time field so the calendar marks the start of that day, then
     * re-evaluates the save state.
     */
    private void setCalendarDate(Calendar cal, int year, int month, int day) {
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        checkForChanges();
    }

    private void saveStudyDates() {
        // The edited study period is stored through DateUtils before, and outside of, the Realm
        // transaction, one day outside the plan's days as initDateRange stores it.
        DateUtils.setMinDate(this, DateUtils.addDays(initialDate.getTime(), -1));
        DateUtils.setMaxDate(this, DateUtils.addDays(finalDate.getTime(), 1));

        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmList<VacationsModel> vacationsList = ((VacationsAdapter) vacationsRecycler.getAdapter()).getVacations();
                    RealmList<VacationsModel> removedItems = ((VacationsAdapter) vacationsRecycler.getAdapter()).getRemovedVacations();

                    // copyToRealmOrUpdate upserts, so newly added and already stored vacations
                    // from the adapter are written in one pass.
                    realm.copyToRealmOrUpdate(vacationsList);

                    // Vacations removed in the adapter are looked up again by id and deleted only
                    // if still stored. A range added and then removed before saving is therefore
                    // skipped without error.
                    for (VacationsModel item : removedItems) {
                        VacationsModel vac = realm.where(VacationsModel.class)
                                .equalTo("id", item.getId())
                                .findFirst();

                        if (vac != null) {
                            vac.deleteFromRealm();
                        }
                    }
                }
            });
        } finally {
            // Runs even when the transaction throws, so the Realm instance is always closed and
            // the agenda is regenerated in both cases.
            realm.close();

            StudyPlanHelper.regenerateAgenda(MainSettingsStudyDates.this);
        }
    }

    private void checkForChanges() {
        // Compares as sets, so order and duplicates do not matter, and equality follows
        // VacationsModel's equals and hashCode. Any vacation difference, or either date label
        // differing from its saved text, enables save. Both lists are null until loadVacations
        // runs, so this must not be reached before then.
        Set<VacationsModel> setA = new HashSet<>(currentVacations);
        Set<VacationsModel> setB = new HashSet<>(savedVacations);

        boolean changed;
        changed = !setA.equals(setB);

        vacationsChanged = changed;

        if (changed) {
            setSaveEnabled(true);
        } else if (!initialDateSaved.equals(initialDateText.getText().toString())) {
            setSaveEnabled(true);
        } else if (!finalDateSaved.equals(finalDateText.getText().toString())) {
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
    }

    public void loadVacations() {
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmList<VacationsModel> allVacations = new RealmList<>();
            // copyFromRealm detaches the results, so the objects stay usable after realm.close()
            // in the finally block.
            List<VacationsModel> clone = realm.copyFromRealm(realm.where(VacationsModel.class).findAll());

            allVacations.addAll(clone);

            // Save state

            currentVacations = new RealmList<>();
            // A separate list with the same elements, so adding to or removing from allVacations
            // does not change it.
            currentVacations.addAll(allVacations);

            // Load recycler

            ((VacationsAdapter) vacationsRecycler.getAdapter()).setVacations(allVacations);

            savedVacations = allVacations;
        } finally {
            realm.close();
        }
    }

    private View.OnClickListener initialPickerToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            initialDatePicker.setVisibility(initialDatePicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    private View.OnClickListener finalPickerToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finalDatePicker.setVisibility(finalDatePicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    private DatePicker.OnDateChangedListener initialDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            // Only year, month and day are set. The label is refreshed before checkForChanges
            // runs, because study-period changes are detected through the label text.
            initialDate.set(Calendar.YEAR, year);
            initialDate.set(Calendar.MONTH, month);
            initialDate.set(Calendar.DAY_OF_MONTH, day);

            initialDateText.setText(DateUtils.formatDateSlash(initialDate.getTime()));

            datesChanged = true;

            checkForChanges();
        }
    };

    private DatePicker.OnDateChangedListener finalDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            // Mirrors initialDateListener for the end of the study period.
            finalDate.set(Calendar.YEAR, year);
            finalDate.set(Calendar.MONTH, month);
            finalDate.set(Calendar.DAY_OF_MONTH, day);

            finalDateText.setText(DateUtils.formatDateSlash(finalDate.getTime()));

            datesChanged = true;

            checkForChanges();
        }
    };

    private View.OnClickListener addDatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without access, tapping add opens PaymentActivity instead of the date dialogs.
            if (!AppUtils.isAccessGranted(MainSettingsStudyDates.this)) {
                Intent intent = new Intent(MainSettingsStudyDates.this, PaymentActivity.class);
                startActivity(intent);
            } else {
                // The start dialog opens on the current date and cannot go earlier, because its
                // minimum date is DateUtils.getToday().
                final Calendar initial = Calendar.getInstance();

                DatePickerDialog dialog = new DatePickerDialog(MainSettingsStudyDates.this, R.style.DatePickerWithTitle, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Picking a start date zeroes its time and leads straight into the
                        // end-date dialog for that start.
                        setCalendarDate(initial, year, month, day);

                        showEndDatePicker(initial);
                    }
                }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));

                dialog.getDatePicker().setMinDate(DateUtils.getToday().getTime());

                // Setup custom title
                View customTitle = getLayoutInflater().inflate(R.layout.datepicker_title, null);
                TextView title = customTitle.findViewById(R.id.title);

                title.setText(R.string.vacations_msg_initial_date);
                dialog.setCustomTitle(customTitle);

                dialog.show();
            }
        }

        private void showEndDatePicker(final Calendar start) {
            final Calendar end = Calendar.getInstance();

            DatePickerDialog finalDateDialog = new DatePickerDialog(MainSettingsStudyDates.this, R.style.DatePickerWithTitle, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    setCalendarDate(end, year, month, day);

                    boolean betweenRange = false;

                    // A new range is refused when its start or its end falls inside a range in
                    // savedVacations, or when it encloses one. For example, with a range from the
                    // 5th to the 10th, a new range from the 8th to the 15th is refused because the
                    // 8th lies inside it, and one from the 1st to the 15th because it holds the 5th.
                    for (VacationsModel node : savedVacations) {
                        if (DateUtils.isBetween(start.getTime(), node.getInitialDate(), node.getFinalDate())
                                || DateUtils.isBetween(end.getTime(), node.getInitialDate(), node.getFinalDate())
                                || DateUtils.isBetween(node.getInitialDate(), start.getTime(), end.getTime())) {
                            betweenRange = true;

                            break;
                        }
                    }

                    if (betweenRange) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainSettingsStudyDates.this);
                        alertDialogBuilder.setMessage(R.string.vacations_add_range_error)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();

                        alertDialogBuilder.show();
                    } else {
                        // The range goes into the adapter and counts as a vacation change, so
                        // saving will ask for confirmation.
                        VacationsModel vac = new VacationsModel(start.getTime(), end.getTime());

                        ((VacationsAdapter) vacationsRecycler.getAdapter()).addVacation(vac);

                        vacationsChanged = true;

                        AnalyticsHelper.logEvent("config_dates_with_no_study_added", "System", "a date without study was added");
                    }
                }
            }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

            // The end dialog's minimum is the start date, so a range whose end equals its start
            // can be chosen.
            finalDateDialog.getDatePicker().setMinDate(start.getTimeInMillis());

            // Setup custom title
            View customTitle = getLayoutInflater().inflate(R.layout.datepicker_title, null);
            TextView title = customTitle.findViewById(R.id.title);

            title.setText(R.string.vacations_msg_end_date);
            finalDateDialog.setCustomTitle(customTitle);

            finalDateDialog.show();
        }
    };

    @Override
    public void onDataChanged() {
        checkForChanges();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_vacations);

        adjustToolbar();
        setupViews();
        loadVacations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_save) {
            if (isRangeValid()) {
                if (datesChanged || vacationsChanged) {
                    // Any date or vacation change needs confirmation. The erase choice is the
                    // negative button, coloured red, and cancel is the positive one.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder.setMessage(R.string.vacations_alert_msg_sessions_range)
                            .setCancelable(false)
                            .setNegativeButton(R.string.action_erase, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    // Only this choice writes anything; the work happens in
                                    // saveStudyDates.
                                    saveStudyDates();
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create();

                    AlertDialog dialog = alertDialogBuilder.show();
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(getResources().getColor(R.color.lighter_red));
                } else {
                    // Nothing was flagged as changed, so the screen closes without writing.
                    finish();
                }
            } else {
                // An end date that is not after the start blocks saving until the range is
                // corrected.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage(R.string.error_msg_vacations_date_not_greater)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();

                alertDialogBuilder.show();
            }
        }

        // Handled items also fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the save action is the first item of menu_save.
        MenuItem item = menu.getItem(0);

        item.setEnabled(saveEnabled);

        AppUtils.tintMenuByState(this, menu, null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.setCurrentScreen(this, "More - Study Dates");
    }

}

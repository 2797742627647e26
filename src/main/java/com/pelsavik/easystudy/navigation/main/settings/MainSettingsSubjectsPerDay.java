/*
 * Lets the user set how many subjects to study on each weekday and save those counts into the
 * study plan. The WeekdaysAdapter holds the per-day counts. The activity copies them once at
 * setup, and a data set observer compares the live values with that copy after each change. The
 * result sets `changed`, which in turn enables or disables the save item. Each count change the
 * adapter reports is also stored straight away through onSubjectNumbersChanged. The save item
 * additionally validates the counts and regenerates the plan.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.WeekdaysAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.helpers.SubjectNumberListener;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.models.realm.UserSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;

public class MainSettingsSubjectsPerDay extends AppCompatActivity implements SubjectNumberListener {

    private ListView listView;
    private WeekdaysAdapter adapter;

    /**
     * Baseline counts taken right after the adapter is built; clone gives an independent copy, so
     * in-place changes to the adapter's array cannot move the baseline.
     */
    private int[] initialSubjectsPerDay;
    /**
     * True while at least one day's count differs from the baseline; onPrepareOptionsMenu reads it
     * to enable the save item.
     */
    private boolean changed;

    private void loadSettings() {
        changed = false;

        Realm realm = Realm.getDefaultInstance();
        UserSettings userSettings = realm
                .where(UserSettings.class)
                .findFirst();
        realm.close();
    }

    private void setupList() {

        listView = findViewById(R.id.settings_subjects_per_day_list_view);

        ArrayList<String> weekdays = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.weekdays)));

        // The activity is passed twice, once as the context and once as the SubjectNumberListener
        // that receives count changes.
        adapter = new WeekdaysAdapter(this, weekdays, this);

        listView.setAdapter(adapter);

        // Taken before the observer is registered, so it holds the values the adapter started
        // with.
        initialSubjectsPerDay = adapter.getSubjectsPerDay().clone();

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                int[] currentSubjects = adapter.getSubjectsPerDay();

                // Save is only enabled while the values differ from the initial ones
                changed = false;

                // Indexes come from the current array, so both arrays are expected to have the
                // same length; e.g. baseline {2,2,2} and current {2,3,2} sets changed at index 1
                // and stops.
                for(int i = 0; i < currentSubjects.length; i++) {
                    if(currentSubjects[i] != initialSubjectsPerDay[i]) {
                        changed = true;
                        break;
                    }
                }

                // Makes the framework call onPrepareOptionsMenu again, so the save item's enabled
                // state follows changed.
                invalidateOptionsMenu();

            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void saveSubjectsPerDay() {
        // Same adapter instance created in setupList, reached through the list view.
        int[] subjectsPerDay = ((WeekdaysAdapter) listView.getAdapter()).getSubjectsPerDay();

        // The plan is regenerated only when validateDayLimitsArray returns false; subjects are
        // first refilled per day from the active subjects, then the plan is rebuilt with the new
        // counts.
        if (!StudyPlanHelper.validateDayLimitsArray(MainSettingsSubjectsPerDay.this, subjectsPerDay)) {
            StudyPlanHelper.fillSubjectsByDay(StudyRealmQueries.getActiveSubjects());
            StudyPlanHelper.regenerateStudyPlan(MainSettingsSubjectsPerDay.this, false, subjectsPerDay, null);
        }
    }

    @Override
    public void onSubjectNumbersChanged(int[] subjectsPerDay) {
        // Every change reported by the adapter is stored immediately, independent of the save
        // item.
        SubjectsPerDayModel subjectsPerDayModel = new SubjectsPerDayModel(subjectsPerDay);

        StudyPlanHelper.setSubjectsPerDay(subjectsPerDayModel);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings_subjects_per_day);

        // loadSettings runs first so changed starts false before setupList registers the observer.
        loadSettings();

        setupToolbar();

        setupList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns result code 750, while a save sets RESULT_OK.
                setResult(750);
                onBackPressed();
                return true;
            case R.id.action_save:

                // The item is disabled for the duration of the save call and enabled again
                // afterwards.
                item.setEnabled(false);
                saveSubjectsPerDay();
                setResult(Activity.RESULT_OK);
                item.setEnabled(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Assumes the save action is the first item of menu_save; the same index 0 is passed to
        // tintMenuByState.
        MenuItem menuSave = menu.getItem(0);

        menuSave.setEnabled(changed);

        AppUtils.tintMenuByState(MainSettingsSubjectsPerDay.this, menu, 0);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "More - Subjects Per Day");
    }
}

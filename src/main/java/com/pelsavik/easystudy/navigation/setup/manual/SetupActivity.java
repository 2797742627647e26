package com.pelsavik.easystudy.navigation.setup.manual;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectsAdapter;
import com.pelsavik.easystudy.adapters.WeekdaysAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.helpers.SubjectNumberListener;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectAdd;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

/**
 * The manual setup. First the user creates the subjects one by one on the subject screen and sees
 * them listed here (a tap opens a subject, request 200); then goes on to set how many subjects are
 * studied on each weekday; finishing creates the first plan from the stored subjects and opens the
 * main screen.
 */
public class SetupActivity extends AppCompatActivity implements SubjectNumberListener {

    private RecyclerView recyclerView;
    private View subjectsLayout;
    private View weekdaysLayout;
    /**
     * True while the weekdays step is shown instead of the subjects.
     */
    private boolean weekdaysShown;
    private int[] subjectsPerDay;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        subjectsLayout = findViewById(R.id.setup_subjects_layout);

        recyclerView = findViewById(R.id.setup_subjects_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SubjectsAdapter(this, StudyRealmQueries.getActiveSubjects(), false));

        findViewById(R.id.fab).setOnClickListener(v -> {
            // Opened without extras, so the subject screen is in add mode.
            Intent intent = new Intent(this, ActivitySubjectAdd.class);
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        });

        // The counts are set up front, since the subject screen checks new fixed days against
        // them while no plan exists.
        WeekdaysAdapter adapter = new WeekdaysAdapter(this, DateUtils.getWeekdays(this), this);
        weekdaysLayout = findViewById(R.id.setup_weekdays_layout);
        ((ListView) findViewById(R.id.setup_weekdays_list_view)).setAdapter(adapter);
        onSubjectNumbersChanged(adapter.getSubjectsPerDay());

        showWeekdays(false);
    }

    private void showWeekdays(boolean show) {
        weekdaysShown = show;
        subjectsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        weekdaysLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void loadSubjects() {
        ((SubjectsAdapter) recyclerView.getAdapter()).setSubjects(StudyRealmQueries.getActiveSubjects());
    }

    /**
     * Refused while no subject exists, while no weekday has subjects, and while a day's count is
     * below the fixed subjects already placed on it (the helper shows that warning).
     */
    private void createPlan() {
        RealmList<SubjectModel> subjects = StudyRealmQueries.getActiveSubjects();

        int total = 0;
        for (int number : subjectsPerDay) {
            total += number;
        }
        if (total == 0) {
            Toast.makeText(this, R.string.general_message_need_to_select, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StudyPlanHelper.validateDayLimitsArray(this, subjectsPerDay)) {
            return;
        }

        // The cycle is handed over as subject ids, in the order the cycle visits them.
        List<String> cycle = new ArrayList<>();
        for (SubjectModel subject : StudyPlanHelper.buildStudyCycle(this, subjects)) {
            cycle.add(subject.getId());
        }

        // As the first plan, this only adds sessions and then opens the main screen.
        StudyPlanHelper.regenerateStudyPlan(this, true, subjectsPerDay, cycle);
    }

    @Override
    public void onSubjectNumbersChanged(int[] subjectsPerDay) {
        this.subjectsPerDay = subjectsPerDay;
        StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(subjectsPerDay));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_setup, menu);
        AppUtils.tintMenu(this, menu, null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_setup_next:
                if (weekdaysShown) {
                    createPlan();
                } else if (StudyRealmQueries.getActiveSubjects().isEmpty()) {
                    Toast.makeText(this, R.string.select_a_subject, Toast.LENGTH_SHORT).show();
                } else {
                    showWeekdays(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (weekdaysShown) {
            showWeekdays(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Setup - Manual");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A subject was added (100), or changed or removed on its own screen (200).
        loadSubjects();
    }
}

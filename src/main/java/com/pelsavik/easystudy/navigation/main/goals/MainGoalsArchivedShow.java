/*
 * Shows one archived goal, found by the "id" extra that ArchivedGoalsAdapter sends: its subject,
 * its target and the time it ran, then its history split into periods by
 * GoalUtils.splitGoalIntoPeriods, each with its study time and percentage (ArchivedHistoricAdapter).
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ArchivedHistoricAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;

import io.realm.Realm;

public class MainGoalsArchivedShow extends AppCompatActivity {

    private GoalModel goal;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.goal);
        }
    }

    private void initViews() {
        findViewById(R.id.goals_archived_show_color).setBackgroundColor(Color.parseColor(goal.getSubjectColor(this)));

        TextView subjectText = findViewById(R.id.goals_archived_show_subject_name);
        TextView goalText = findViewById(R.id.goals_archived_show_goal);
        TextView periodText = findViewById(R.id.goals_archived_show_period);

        subjectText.setText(goal.getSubjectName(this));
        String goalString = goal.getGoalTotalTimeString(this) + " / " + goal.getPeriodicityText(this);
        goalText.setText(goalString);
        periodText.setText(GoalUtils.getGoalPeriodString(goal));

        RecyclerView recyclerView = findViewById(R.id.goals_archived_show_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ArchivedHistoricAdapter(this, GoalUtils.splitGoalIntoPeriods(goal)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_goals_archived_show);

        goal = Realm.getDefaultInstance().where(GoalModel.class)
                .equalTo("id", getIntent().getStringExtra("id"))
                .findFirst();

        setupToolbar();

        if (goal == null) {
            finish();
            return;
        }

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Goals - Archived Goal");
    }
}

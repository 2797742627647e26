/*
 * Lists the archived goals with ArchivedGoalsAdapter over GoalUtils.getArchivedGoals(), or an
 * empty-state text when there are none. Tapping a goal opens its history in MainGoalsArchivedShow.
 * The list is reloaded on every resume.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ArchivedGoalsAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;

import java.util.List;

public class MainGoalsArchived extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.goals_archived_title);
        }
    }

    private void loadGoals() {
        List<GoalModel> goals = GoalUtils.getArchivedGoals();

        recyclerView.setAdapter(new ArchivedGoalsAdapter(this, goals));

        if (goals.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_goals_archived);

        setupToolbar();

        recyclerView = findViewById(R.id.goals_archived_recycler_view);
        emptyView = findViewById(R.id.goals_archived_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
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
        AnalyticsHelper.setCurrentScreen(this, "Goals - Archived Goals");
        loadGoals();
    }
}

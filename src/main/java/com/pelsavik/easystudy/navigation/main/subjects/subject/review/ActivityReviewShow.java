/*
 * Shows the review topics of one subject, found by the "subjectId" extra, in two tabs: the pending
 * topics (some review not done yet) and the completed ones, as ReviewUtils splits them. Tapping a
 * topic opens its review dates with request code 100; coming back reloads the list of the
 * selected tab and reports 999 to the subject screen.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject.review;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ReviewShowTopicsAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.google.android.material.tabs.TabLayout;

import io.realm.RealmList;

public class ActivityReviewShow extends AppCompatActivity {

    private String subjectId;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(R.string.subjects_reviews);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        emptyText = findViewById(R.id.review_show_empty);
        recyclerView = findViewById(R.id.review_show_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Tab 0 holds the pending topics and tab 1 the completed ones.
        tabLayout = findViewById(R.id.review_show_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pending));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.subjects_reviews_completed));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadTopics();
                AnalyticsHelper.logEventWithParams("review_tab_changed", "Screen",
                        "changed tab on subject reviews", new String[]{"selected_tab",
                        tab.getPosition() == 0 ? "pending" : "completed"});
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void loadTopics() {
        RealmList<ReviewTopicModel> topics = tabLayout.getSelectedTabPosition() == 1
                ? ReviewUtils.getCompletedTopics(subjectId)
                : ReviewUtils.getPendingTopics(subjectId);

        recyclerView.setAdapter(new ReviewShowTopicsAdapter(this, topics));

        emptyText.setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(topics.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dates may have been marked done or moved, which can move the topic to the other tab.
        if (requestCode == 100) {
            loadTopics();
            setResult(999, getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_show);

        subjectId = getIntent().getStringExtra("subjectId");

        setupToolbar();
        setupViews();
        loadTopics();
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
        AnalyticsHelper.setCurrentScreen(this, "Subjects - Reviews");
    }
}

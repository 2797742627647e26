/*
 * Shows the review sessions of one day, given by the "date" extra (dd-MM-yyyy), with
 * ReviewSessionsAdapter: each session's subject, study time and chronometer button, with the session's
 * topics in show mode, where ticking a topic marks it reviewed. Coming back from the chronometer
 * (request 100) reloads.
 */
package com.pelsavik.easystudy.navigation.main.review;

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
import com.pelsavik.easystudy.adapters.ReviewSessionsAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.RealmList;

import java.util.Date;

public class MainReview extends AppCompatActivity {

    private Date date;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(R.string.subjects_review_day);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadSessions() {
        RealmList<StudySessionModel> sessions = ReviewUtils.getReviewSessionsOnDate(date);

        recyclerView.setAdapter(new ReviewSessionsAdapter(this, sessions));

        emptyText.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(sessions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chronometer adds study time to the session it ran for.
        if (requestCode == 100) loadSessions();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review);

        date = DateUtils.parseDate(getIntent().getStringExtra("date"));

        setupToolbar();

        ((TextView) findViewById(R.id.review_date)).setText(DateUtils.formatLongDate(date));

        emptyText = findViewById(R.id.review_empty);
        recyclerView = findViewById(R.id.review_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadSessions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Agenda - Reviews");
    }
}

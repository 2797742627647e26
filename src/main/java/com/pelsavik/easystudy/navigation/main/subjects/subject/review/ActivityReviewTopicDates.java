/*
 * Shows the review dates of one topic, found by the "topicId" extra, under the name of the study
 * session it came from ("studyName"). Tapping a date marks that review done or not done at once
 * (ReviewTopicDatesAdapter). The edit action lists the same reviews with ReviewTopicDatesEditAdapter,
 * where each date can be moved with a date picker; save writes the moves and shows the dates
 * again, with RESULT_OK set for the caller.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject.review;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ReviewTopicDatesAdapter;
import com.pelsavik.easystudy.adapters.ReviewTopicDatesEditAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;

import io.realm.Realm;
import io.realm.RealmList;

public class ActivityReviewTopicDates extends AppCompatActivity {

    private String topicId;
    private ReviewTopicModel topic;
    /**
     * Every review of the topic, first revision first, as ReviewTopicModel.getReviews gives them.
     */
    private RealmList<ReviewTopicModel> reviews;
    private RecyclerView recyclerView;
    /**
     * Set only while the dates are being moved; null in the done/not done list.
     */
    private ReviewTopicDatesEditAdapter editAdapter;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(R.string.subjects_review_dates);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadTopic() {
        Realm realm = Realm.getDefaultInstance();
        topic = realm.where(ReviewTopicModel.class).equalTo("id", topicId).findFirst();
        realm.close();

        ((TextView) findViewById(R.id.review_dates_topic_name)).setText(topic.getName());

        reviews = topic.getReviews(null);
        editAdapter = null;
        recyclerView.setAdapter(new ReviewTopicDatesAdapter(this, reviews));
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_topic_dates);

        topicId = getIntent().getStringExtra("topicId");

        setupToolbar();

        ((TextView) findViewById(R.id.review_dates_study_name)).setText(getIntent().getStringExtra("studyName"));

        recyclerView = findViewById(R.id.review_dates_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Marking a date done is written at once, so the caller reloads whenever this closes.
        setResult(RESULT_OK, getIntent());

        loadTopic();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(editAdapter != null ? R.menu.menu_save : R.menu.menu_edit_text, menu);
        AppUtils.tintMenu(this, menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                editAdapter = new ReviewTopicDatesEditAdapter(this, reviews);
                recyclerView.setAdapter(editAdapter);
                invalidateOptionsMenu();
                return true;
            case R.id.action_save:
                // The reviews keep the day the topic was studied; only the moved dates change.
                editAdapter.updateStudyDates(topic.getStudyDate());
                AnalyticsHelper.logEvent("review_dates_changed", "Reviews", "the review dates of a topic were moved");
                loadTopic();
                return true;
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
        AnalyticsHelper.setCurrentScreen(this, "Subjects - Review Dates");
    }
}

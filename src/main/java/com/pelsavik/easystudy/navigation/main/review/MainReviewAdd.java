/*
 * Schedules the reviews of what was just studied; opened after studying with the subject's "id"
 * extra. The user enters the topics studied (ReviewTopicsAdapter in edit mode) and sees the review
 * dates that the review intervals give from today (ReviewAdapter moves each one to a weekday with
 * study). Saving stores, for every topic, one ReviewTopicModel per review date, numbered from 1
 * and grouped under the id of the first one, in the subject's review session of that day, which
 * is created when the day has none yet.
 */
package com.pelsavik.easystudy.navigation.main.review;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ReviewAdapter;
import com.pelsavik.easystudy.adapters.ReviewTopicsAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

public class MainReviewAdd extends AppCompatActivity {

    private String subjectId;
    /**
     * The day studied, at midnight; review dates are counted from it.
     */
    private Date studyDate;
    private EditText topicInput;
    private ReviewTopicsAdapter topicsAdapter;
    private ReviewAdapter reviewAdapter;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(R.string.subjects_review_add);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        SubjectModel subject = StudyPlanHelper.findSubjectById(subjectId);
        if (subject != null) ((TextView) findViewById(R.id.review_add_subject_name)).setText(subject.getName());

        topicsAdapter = new ReviewTopicsAdapter(this, EditMode.EDIT_MODE);
        RecyclerView topicsList = findViewById(R.id.review_add_topics_recycler_view);
        topicsList.setLayoutManager(new LinearLayoutManager(this));
        topicsList.setAdapter(topicsAdapter);

        topicInput = findViewById(R.id.review_add_topic_input);
        topicInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addTopic();
                return true;
            }
            return false;
        });
        findViewById(R.id.review_add_topic_add).setOnClickListener(v -> addTopic());

        // Without stored intervals the defaults of the review settings screen apply: 1, 2 and 3
        // days after the study day.
        List<Integer> reviewDays = ReviewUtils.getReviewDates(this);
        if (reviewDays.isEmpty()) {
            reviewDays.add(1);
            reviewDays.add(2);
            reviewDays.add(3);
        }

        reviewAdapter = new ReviewAdapter(this, reviewDays, studyDate);
        RecyclerView datesList = findViewById(R.id.review_add_dates_recycler_view);
        datesList.setLayoutManager(new LinearLayoutManager(this));
        datesList.setAdapter(reviewAdapter);
    }

    private void addTopic() {
        String name = topicInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) return;

        ReviewTopicModel topic = new ReviewTopicModel();
        topic.setName(name);
        topicsAdapter.addTopic(topic);

        topicInput.setText("");
    }

    /**
     * Reads the review offsets back from ReviewAdapter, which has moved them onto study days while
     * binding its rows. A day that already has a review session of this subject gets the new
     * topics in that session.
     */
    private void saveReviews() {
        final List<ReviewTopicModel> topics = topicsAdapter.getTopics();

        if (topics.isEmpty()) {
            Toast.makeText(this, R.string.subjects_review_add_no_topics, Toast.LENGTH_SHORT).show();
            return;
        }

        final List<Integer> reviewDays = reviewAdapter.getReviewDays();
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(helperRealm -> {
                SubjectModel subject = helperRealm.where(SubjectModel.class)
                        .equalTo("id", subjectId)
                        .findFirst();

                for (ReviewTopicModel topic : topics) {
                    String groupId = null;

                    for (int i = 0; i < reviewDays.size(); i++) {
                        Date reviewDate = DateUtils.addDays(studyDate, reviewDays.get(i));

                        StudySessionModel session = helperRealm.where(StudySessionModel.class)
                                .equalTo("subjectId", subjectId)
                                .equalTo("date", reviewDate)
                                .equalTo("isReview", true)
                                .findFirst();

                        if (session == null) {
                            session = helperRealm.copyToRealm(new StudySessionModel(subject, reviewDate));
                        }

                        ReviewTopicModel review = new ReviewTopicModel(topic.getName(), reviewDate,
                                session.getId(), subjectId, i + 1);

                        if (groupId == null) groupId = review.getId();

                        review.setGroupId(groupId);
                        review.setStudyDate(studyDate);

                        helperRealm.copyToRealm(review);
                    }
                }
            });
        } finally {
            realm.close();
        }

        AnalyticsHelper.logEventWithParams("review_scheduled", "Reviews", "reviews were scheduled after studying",
                new String[]{"topics", String.valueOf(topics.size())});
        Toast.makeText(this, R.string.subjects_review_add_saved, Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_add);

        subjectId = getIntent().getStringExtra("id");
        studyDate = DateUtils.getToday();

        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        AppUtils.tintMenu(this, menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveReviews();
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
        AnalyticsHelper.setCurrentScreen(this, "Reviews - Add Reviews");
    }
}

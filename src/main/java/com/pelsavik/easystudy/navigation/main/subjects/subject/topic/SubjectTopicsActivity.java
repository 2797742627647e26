/*
 * Lists the topics of one subject, found by the "subjectId" extra, with SubjectTopicsAdapter. The
 * list opens in show mode; the edit action switches it to edit mode, where the button adds a topic
 * and each row can be renamed or removed. Save writes the named topics, adds the new ones to the
 * subject's topic list, deletes the removed ones and returns to show mode with RESULT_OK set.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject.topic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectTopicsAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.helpers.EmptyStateListener;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.Realm;

public class SubjectTopicsActivity extends AppCompatActivity implements EmptyStateListener {

    private String subjectId;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private FloatingActionButton addButton;
    private SubjectTopicsAdapter adapter;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(R.string.subjects_topics);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        emptyText = findViewById(R.id.subject_topics_empty);
        recyclerView = findViewById(R.id.subject_topics_recycler_view);

        // The adapter works on detached copies, so nothing is stored before saveTopics.
        adapter = new SubjectTopicsAdapter(this, subjectId, EditMode.SHOW_MODE, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        addButton = findViewById(R.id.subject_topics_add);
        addButton.setOnClickListener(view -> adapter.addTopic(new SubjectTopicModel("", subjectId, null, null)));
        addButton.hide();

        onEmptyStateChanged(adapter.getItemCount() == 0);
    }

    private void setEditMode(boolean editMode) {
        adapter.setMode(editMode ? EditMode.EDIT_MODE : EditMode.SHOW_MODE);

        if (editMode) {
            addButton.show();
        } else {
            addButton.hide();
        }

        invalidateOptionsMenu();
    }

    /**
     * Topics left without a name are not stored. A topic that is not stored yet goes through
     * addTopicToSubject, so it is also offered in the subject's topic list.
     */
    private void saveTopics() {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(helperRealm -> {
                for (SubjectTopicModel removed : adapter.getRemovedTopics()) {
                    SubjectTopicModel stored = StudyRealmQueries.getTopicById(helperRealm, removed.getId());

                    if (stored != null) stored.deleteFromRealm();
                }

                for (SubjectTopicModel topic : adapter.getTopics()) {
                    if (TextUtils.isEmpty(topic.getName()) || topic.getName().trim().isEmpty()) continue;

                    if (StudyRealmQueries.getTopicById(helperRealm, topic.getId()) != null) {
                        helperRealm.copyToRealmOrUpdate(topic);
                    } else {
                        StudyRealmQueries.addTopicToSubject(helperRealm, subjectId, topic);
                    }
                }
            });

            adapter.getRemovedTopics().clear();

            AnalyticsHelper.logEvent("subject_topics_saved", "Subject", "the topics of a subject were saved");
            Toast.makeText(this, R.string.subjects_topics_saved, Toast.LENGTH_SHORT).show();

            setResult(RESULT_OK, getIntent());
            setEditMode(false);
        } finally {
            realm.close();
        }
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_topics);

        subjectId = getIntent().getStringExtra("subjectId");

        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(adapter.isEditMode() ? R.menu.menu_save : R.menu.menu_edit_text, menu);
        AppUtils.tintMenu(this, menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                setEditMode(true);
                return true;
            case R.id.action_save:
                saveTopics();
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
        AnalyticsHelper.setCurrentScreen(this, "Subjects - Topics");
    }
}

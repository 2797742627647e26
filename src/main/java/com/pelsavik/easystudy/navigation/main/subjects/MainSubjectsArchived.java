/*
 * Lists archived subjects in a RecyclerView and switches between the list and an empty-state view.
 * setupRecyclerView installs an adapter with an empty list. onResume then calls refreshSubjects,
 * which queries the archived subjects and hands a new list to the adapter. Because the data is
 * reloaded on every resume, the screen reflects the database each time the activity returns to the
 * foreground.
 */
package com.pelsavik.easystudy.navigation.main.subjects;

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
import com.pelsavik.easystudy.adapters.SubjectsAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public class MainSubjectsArchived extends AppCompatActivity {

    private RecyclerView recyclerView;

    private TextView emptyView;

    /**
     * The last list handed to the adapter, compared by reference in refreshSubjects.
     */
    private RealmList<SubjectModel> currentList;

    private void setupRecyclerView() {
        emptyView = findViewById(R.id.fragment_subjects_empty);

        // Starts as a fresh empty list that is not the one given to the adapter.
        currentList = new RealmList<>();

        recyclerView = findViewById(R.id.fragment_subjects_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // The adapter starts empty; real data arrives in refreshSubjects from onResume.
        SubjectsAdapter adapter = new SubjectsAdapter(this, new RealmList<SubjectModel>());

        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(layoutManager);

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_archived);

        setupToolbar();

        // The toolbar is set up first, then the list; data is loaded later in onResume.
        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Subjects - Archived Subjects");
        refreshSubjects();
    }

    public RealmList<SubjectModel> refreshSubjects() {
        RealmList<SubjectModel> newList = StudyRealmQueries.getArchivedSubjects();

        // The list is pushed to the adapter only when it is non-empty and a different object than
        // currentList; an empty result shows the empty view and hides the list.
        if (!newList.isEmpty() && newList != currentList) {

            ((SubjectsAdapter) recyclerView.getAdapter()).setSubjects(newList);
            this.currentList = newList;

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The queried list is returned to callers as well; onResume ignores it.
        return newList;
    }
}

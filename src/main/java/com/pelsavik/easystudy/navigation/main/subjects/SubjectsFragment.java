/*
 * Shows the user's active subjects in a vertical list and offers a menu action that opens the
 * archived-subjects screen. The list is wired up empty when the view is created, then filled from
 * StudyRealmQueries.getActiveSubjects() on every resume, so changes made on other screens appear
 * when the user comes back. The attached Activity is kept in a field for the menu, analytics and
 * navigation, and is cleared in onDestroy.
 */
package com.pelsavik.easystudy.navigation.main.subjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.adapters.SubjectsAdapter;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public class SubjectsFragment extends Fragment implements TitleFragmentController {

    private RecyclerView recyclerView;
    private Activity activity;
    /**
     * Last list handed to the adapter; loadSubjects compares it by reference, not by content, to
     * decide whether to push a new list.
     */
    private RealmList<SubjectModel> subjects;

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_subjects);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity; any other Context would fail this cast.
        activity = (Activity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_archived, menu);
        AppUtils.tintMenu(activity, menu, null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupRecyclerView(View rootView) {
        // Starts as a fresh empty list, so the first non-empty query result always differs from it
        // by reference and reaches the adapter.
        subjects = new RealmList<>();
        recyclerView = rootView.findViewById(R.id.fragment_subjects_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        SubjectsAdapter adapter = new SubjectsAdapter(rootView.getContext(), new RealmList<SubjectModel>(), false);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(llm);
    }

    /**
     * Needs setupRecyclerView to have run, because it reads the adapter back from recyclerView. An
     * empty result replaces the adapter's list only when that list was not empty (the last subject
     * was archived); the result is returned to the caller either way.
     */
    public RealmList<SubjectModel> loadSubjects() {

        RealmList<SubjectModel> subjectModels = StudyRealmQueries.getActiveSubjects();
        if (!subjectModels.isEmpty() || !subjects.isEmpty()) {
            if (subjectModels != subjects) {
                ((SubjectsAdapter)recyclerView.getAdapter()).setSubjects(subjectModels);
                subjects = subjectModels;
            }
        }

        return subjectModels;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the archived action would never appear.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_main_subjects, container, false);
        rootView.findViewById(R.id.dialog).setVisibility(View.GONE);
        setupRecyclerView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_show_archived) {

            Intent intent = new Intent(activity, MainSubjectsArchived.class);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(activity, "Main - Subjects");
        // Reloading here rather than once in onCreateView picks up subjects added, edited or
        // archived while another screen was in front.
        loadSubjects();
    }
}

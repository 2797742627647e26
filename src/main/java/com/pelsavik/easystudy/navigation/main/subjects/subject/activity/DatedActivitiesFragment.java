/*
 * Shows the subject's dated activities in a list for the SubjectActivitiesShow host, reading its
 * Realm and subject id. setupRecyclerView loads the sorted list into a PastActivitiesAdapter,
 * which reports back through onEmptyStateChanged to swap the list for the empty-state text.
 * refreshData runs when the host selects this tab. It reloads the list if the adapter exists and
 * rebuilds the shared bottom app bar menu, adding a filter dialog whose choice goes to the
 * adapter. Everything depends on activity being set, so it only works between onAttach and
 * onDetach.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.adapters.PastActivitiesAdapter;
import com.pelsavik.easystudy.enums.ListType;
import com.pelsavik.easystudy.helpers.EmptyStateListener;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.google.android.material.bottomappbar.BottomAppBar;

import io.realm.RealmList;

public class DatedActivitiesFragment extends Fragment implements EmptyStateListener {

    /**
     * Set in onAttach only when the context is a SubjectActivitiesShow, and cleared in onDetach;
     * refreshData does nothing while it is null.
     */
    SubjectActivitiesShow activity;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private PastActivitiesAdapter adapter;

    /**
     * Requests that views be initialized
     */
    private void setupRecyclerView(View v) {

        recyclerView = v.findViewById(R.id.recycler_view);

        emptyText = v.findViewById(R.id.text_no_data);
        emptyText.setText(R.string.past_activities_no_previous_activity);

        // Passes true as the last argument where the unscheduled tab passes false; the adapter
        // gets this fragment as its EmptyStateListener.
        RealmList<ActivityModel> list = StudyRealmQueries.getSortedActivities(activity.getRealm(), activity, activity.subjectId, null, true);
        adapter = new PastActivitiesAdapter(activity, activity.getRealm(), activity.subjectId, list, ListType.DATED, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Sets the initial visibility from the loaded size, so zero items shows the no-activity
        // text instead of the list.
        onEmptyStateChanged(adapter.getItemCount() == 0);
    }

    /**
     * which is the tapped index in the dialog options: 0 no filter, 1 delayed, 2 done.
     */
    private void filterItems(int which) {

        adapter.loadActivities(which);
    }

    @Override
    public void onEmptyStateChanged(boolean isEmptyList) {
        // Exactly one of the list and the empty text is visible after each call.
        if (isEmptyList) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof SubjectActivitiesShow) {
            this.activity = (SubjectActivitiesShow) context;
        }

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activities, container, false);
        setHasOptionsMenu(true);

        // The adapter is still null here, so this call only rebuilds the bottom bar menu; the list
        // is loaded by setupRecyclerView next.
        refreshData();

        setupRecyclerView(v);

        return v;
    }

    @Override
    public void onDetach() {

        activity = null;
        super.onDetach();
    }

    void refreshData() {

        if (activity != null) {
            if (adapter != null) {

                RealmList<ActivityModel> list = StudyRealmQueries.getSortedActivities(activity.getRealm(), activity, activity.subjectId, null, true);
                adapter.setActivities(list);

                onEmptyStateChanged(adapter.getItemCount() == 0);

            }

            final BottomAppBar bar = activity.findViewById(R.id.bottom_app_bar);
            bar.replaceMenu(R.menu.menu_filter);
            // Item 0 of the filter menu is always disabled on this tab, whatever the list holds.
            bar.getMenu().getItem(0).setEnabled(false);

            AppUtils.tintMenuByState(activity, bar.getMenu(), null);

            // Replaces any listener the other tab set, since both tabs share the host's bottom
            // bar.
            bar.setOnMenuItemClickListener(item -> {

                if (item.getItemId() == R.id.action_filter) {
                    final CharSequence[] options = {getString(R.string.no_filter), getString(R.string.filter_delayed), getString(R.string.filter_done)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.statistics_filter_title);
                    builder.setItems(options, (dialog, which) -> filterItems(which));

                    builder.show();

                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(activity, "Activity - Scheduled Activities");
    }
}

/*
 * Shows the subject's unscheduled activities for the SubjectActivitiesShow host and lets the user
 * reorder them by dragging. onCreateView builds a PastActivitiesAdapter over the sorted list,
 * attaches an ItemTouchHelper that the adapter starts drags on through onStartDrag, and records
 * the empty state. refreshData runs when the host selects this tab. It reloads the list, then
 * rebuilds the shared bottom bar menu, whose reorder item is enabled only for a non-empty list and
 * switches the adapter between DRAG and NOT_DATED sort modes. onEmptyStateChanged must run before
 * that menu rebuild because it updates isEmpty.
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.adapters.PastActivitiesAdapter;
import com.pelsavik.easystudy.enums.ListType;
import com.pelsavik.easystudy.helpers.EmptyStateListener;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.google.android.material.bottomappbar.BottomAppBar;

import io.realm.RealmList;

public class NotDatedActivitiesFragment extends Fragment implements EmptyStateListener, HelperOnStartDragListener {

    /**
     * Set in onAttach only for a SubjectActivitiesShow context and cleared in onDetach;
     * refreshData is a no-op while null.
     */
    SubjectActivitiesShow activity;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private BottomAppBar bottomBar;
    private PastActivitiesAdapter adapter;
    /**
     * Created in setupTouchHelper; onStartDrag relies on it, so drags only work once onCreateView
     * has run.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Last empty state reported; refreshData uses it to enable or disable item 0 (reorder).
     * Defaults to false before any list is loaded.
     */
    private boolean isEmpty;

    /**
     * Requests that views be initialized
     */
    private void setupRecyclerView(View v) {
        recyclerView = v.findViewById(R.id.recycler_view);

        emptyText = v.findViewById(R.id.text_no_data);
        emptyText.setText(R.string.past_activities_no_previous_activity);

        // Loaded with false as the last argument, where the dated tab passes true.
        RealmList<ActivityModel> list = StudyRealmQueries.getSortedActivities(activity.getRealm(), activity, activity.subjectId, null, false);
        adapter = new PastActivitiesAdapter(activity, activity.getRealm(), activity.subjectId, list, ListType.NOT_DATED, this);
        adapter.setDragListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    private void filterItems(int which) {

        adapter.loadActivities(which);
    }

    private void setupTouchHelper() {
        adapter.setDragListener(this);
        // The ItemTouchHelper uses a callback built around the adapter and attaches to
        // recyclerView, so both must already exist.
        TouchCallbackHelper touchHelperCallback = new TouchCallbackHelper(adapter);
        touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        });
    }

    @Override
    public void onEmptyStateChanged(boolean isEmptyList) {
        // Hiding the list when empty also leaves nothing to drag.
        if (isEmptyList) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        isEmpty = isEmptyList;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Reached through the adapter, which gets this fragment via setDragListener, when a row's
        // drag begins.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDragEnded(RecyclerView.ViewHolder vh) {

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
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_activities, container, false);

        // setupRecyclerView must come first because setupTouchHelper needs both the adapter and
        // recyclerView it creates.
        setupRecyclerView(v);
        setupTouchHelper();

        // Sets isEmpty before the host's first refreshData, so item 0's enabled state
        // matches the loaded list.
        onEmptyStateChanged(adapter.getItemCount() == 0);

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

                // Same query as setupRecyclerView, so a refresh shows the same list the tab
                // started with, with current data.
                RealmList<ActivityModel> list = StudyRealmQueries.getSortedActivities(activity.getRealm(), activity, activity.subjectId, null, false);
                adapter.setActivities(list);

                // Runs before the menu is rebuilt below so isEmpty is current when item 0
                // is enabled or disabled.
                onEmptyStateChanged(adapter.getItemCount() == 0);

            }

            // The bar belongs to the host and is shared with the dated tab, so its menu, enabled
            // states and listener are replaced on every refresh.
            bottomBar = activity.findViewById(R.id.bottom_app_bar);
            bottomBar.replaceMenu(R.menu.menu_filter);


            // Reordering (item 0 of menu_filter) is only offered when the list has items.
            if (!isEmpty) {
                bottomBar.getMenu().getItem(0).setEnabled(true);
            } else {
                bottomBar.getMenu().getItem(0).setEnabled(false);
            }

            AppUtils.tintMenuByState(activity, bottomBar.getMenu(), null);

            bottomBar.setOnMenuItemClickListener(item -> {

                if (item.getItemId() == R.id.action_filter) {
                    // The dialog passes the tapped index, 0, 1 or 2, in this array order to
                    // filterItems.
                    final CharSequence[] options = {getString(R.string.no_filter), getString(R.string.filter_delayed), getString(R.string.filter_done)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.statistics_filter_title);
                    builder.setItems(options, (dialog, which) -> filterItems(which));

                    builder.show();

                    return true;
                } else if (item.getItemId() == R.id.action_reorder) {
                    // Each tap toggles: DRAG goes back to NOT_DATED, and any other mode switches
                    // to DRAG.
                    if (adapter.getSortMode() == ListType.DRAG) {
                        adapter.setSortMode(ListType.NOT_DATED);
                    } else {
                        adapter.setSortMode(ListType.DRAG);
                    }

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
        // Reports the screen to analytics each time the fragment resumes.
        AnalyticsHelper.setCurrentScreen(activity, "Activity - Unscheduled Activities");
    }
}

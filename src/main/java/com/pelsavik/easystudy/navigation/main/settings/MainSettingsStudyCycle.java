/*
 * Shows the user's study cycle as a list of subjects that can be reordered by dragging, and
 * regenerates the study plan in the new order on save. loadSettings must run first: it fetches the
 * live cycle from UserSettings and keeps a detached copy as the baseline. setupCycleList resolves
 * each cycle id to its SubjectModel and wires ItemTouchHelper through TouchCallbackHelper. It also
 * observes moves and recomputes hasChanges against the baseline, which enables or disables the
 * save item. Saving rebuilds the id list from the adapter's order and passes it to
 * StudyPlanHelper.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.adapters.SubjectsAdapter;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.models.realm.SubjectIdModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.models.realm.UserSettings;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class MainSettingsStudyCycle extends AppCompatActivity implements HelperOnStartDragListener {

    private RecyclerView recyclerView;
    private SubjectsAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Detached copy of the cycle taken at load, so later writes to the live Realm list do not
     * shift the baseline used for change detection.
     */
    private List<SubjectIdModel> originalCycle;
    private boolean hasChanges = false;

    private UserSettings userSettings;
    /**
     * Live list owned by the UserSettings record. Its size bounds the comparison loop in the move
     * observer.
     */
    private RealmList<SubjectIdModel> cycleSubjects;

    private void loadSettings() {
        Realm realm = Realm.getDefaultInstance();

        userSettings = realm.where(UserSettings.class).findFirst();
        cycleSubjects = userSettings.getUserCycle();
        originalCycle = realm.copyFromRealm(cycleSubjects);
    }

    private void setupCycleList() {
        // A RealmList built with new is unmanaged. It holds the looked-up subjects in memory, in
        // the same order as the cycle ids, and both the adapter and the move observer index into
        // it.
        RealmList<SubjectModel> subjects = new RealmList<>();

        for (SubjectIdModel subjectId : cycleSubjects) {
            SubjectModel sbj = Realm.getDefaultInstance().where(SubjectModel.class)
                    .equalTo("id", subjectId.getId())
                    .findFirst();

            subjects.add(sbj);
        }

        adapter = new SubjectsAdapter(this, subjects, this);
        recyclerView = findViewById(R.id.settings_recycler_view);

        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(rvLayoutManager);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                rvLayoutManager.getOrientation());

        recyclerView.addItemDecoration(dividerItemDecoration);

        ItemTouchHelper.Callback callback = new TouchCallbackHelper(adapter);
        touchHelper = new ItemTouchHelper(callback);

        touchHelper.attachToRecyclerView(recyclerView);

        // hasChanges is recomputed from scratch on every move rather than toggled, so dragging
        // items back into their original order turns save off again. For example, a baseline of A,
        // B, C moved to B, A, C differs at index 0 and sets it true.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);

                hasChanges = false;

                for (int i = 0; i < cycleSubjects.size(); i++) {
                    SubjectModel node = subjects.get(i);

                    if (!node.getId().equals(originalCycle.get(i).getId())) {
                        hasChanges = true;
                        break;
                    }
                }

                invalidateOptionsMenu();
            }
        });

        // With no subjects the list is hidden and the empty-state view stays visible; otherwise
        // the empty-state view is hidden.
        if (subjects.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_study_cycle_empty).setVisibility(View.GONE);
        }
    }

    private void adjustToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void saveCycle() {
        // Hands the stored per-day subject counts to StudyPlanHelper before regenerating the plan.
        StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(userSettings.getSubjectsPerDay().toArray()));

        ArrayList<String> newCycle = new ArrayList<>();

        // The ids are collected in the adapter's current display order, and that order becomes the
        // new cycle.
        for (SubjectModel subject : adapter.getSubjects()) {
            newCycle.add(subject.getId());
        }

        StudyPlanHelper.regenerateStudyPlan(MainSettingsStudyCycle.this, false, null, newCycle);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDragEnded(RecyclerView.ViewHolder viewHolder) {
        // Not used
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_settings_study_cycle);

        loadSettings();
        setupCycleList();
        adjustToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // The item is disabled only while the synchronous saveCycle call runs and is
                // re-enabled right after; the activity stays open.
                item.setEnabled(false);
                saveCycle();
                item.setEnabled(true);

                return true;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                onBackPressed();

                return true;
        }

        // Unhandled items return false without reaching the superclass.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the save action is the first item of menu_save; its enabled state follows
        // hasChanges.
        MenuItem item = menu.getItem(0);

        item.setEnabled(hasChanges);

        AppUtils.tintMenuByState(this, menu, 0);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.setCurrentScreen(this, "More - Study Cycle");
    }

}

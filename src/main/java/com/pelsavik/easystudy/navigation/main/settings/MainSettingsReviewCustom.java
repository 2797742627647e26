/*
 * Lets the user edit the list of review intervals that ReviewUtils stores, and save it back. On
 * creation the stored list is loaded, or seeded with 1, 2, 3 when empty, and a snapshot goes into
 * prevList. The working list is handed to ReviewCustomAdapter, which reports edits through
 * onDataChanged. Each edit re-checks whether the values differ from the snapshot and redraws the
 * menu, so the save item follows that flag. Saving checks the order of the values, may ask to sort
 * them, then persists the adapter's values and finishes with RESULT_OK.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.adapters.ReviewCustomAdapter;
import com.pelsavik.easystudy.helpers.DataChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainSettingsReviewCustom extends AppCompatActivity implements DataChangeListener {

    private ReviewCustomAdapter adapter;
    /**
     * Load-time copy of the review values with nulls dropped. checkForChanges compares against it,
     * so it must be set before the adapter reports any edit.
     */
    private List<Integer> prevList;

    /**
     * Read in onPrepareOptionsMenu to enable the save item. Change it only through setSaveEnabled so
     * the menu is redrawn.
     */
    private boolean saveEnabled = false;

    private void adjustToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void createView() {
        final List<Integer> reviewList = ReviewUtils.getReviewDates(MainSettingsReviewCustom.this);

        // An empty store gets the default intervals 1, 2, 3, and save starts enabled so those
        // defaults can be stored without any edit.
        if (reviewList.isEmpty()) {
            reviewList.add(1);
            reviewList.add(2);
            reviewList.add(3);

            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }

        prevList = new ArrayList<>();

        for (Integer item : reviewList) {
            if (item != null) {
                prevList.add(item);
            }
        }

        RecyclerView rvPeriods = findViewById(R.id.review_custom_recycler_view);

        adapter = new ReviewCustomAdapter(this, reviewList, this);

        rvPeriods.setAdapter(adapter);
        rvPeriods.setLayoutManager(new LinearLayoutManager(this));

        this.adapter.refreshPickers(adapter.getItemCount() - 1);

        LinearLayout addTopic = findViewById(R.id.review_custom_add_topic);

        addTopic.setOnClickListener(v -> adapter.addPicker());
    }

    private void saveReviewPeriodicity() {
        List<Integer> list = adapter.getValues();

        ReviewUtils.saveReviewDates(MainSettingsReviewCustom.this, list);

        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Compares as sets, so order and duplicates are ignored. A snapshot of [1, 2, 3] against
     * edited values [3, 2, 1] or [1, 2, 2, 3] counts as unchanged and disables save, while [1, 2,
     * 4] enables it.
     */
    public void checkForChanges() {
        Set<Integer> setA = new HashSet<>(prevList);
        Set<Integer> setB = new HashSet<>(adapter.getValues());

        boolean changed = !setA.equals(setB);

        setSaveEnabled(changed);
    }

    private void setSaveEnabled(boolean save) {
        saveEnabled = save;

        // Schedules onPrepareOptionsMenu to run again, which is how the new flag reaches the save
        // item.
        invalidateOptionsMenu();
    }

    @Override
    public void onDataChanged() {
        checkForChanges();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_review_custom);

        createView();
        adjustToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                final List<Integer> periods = adapter.getValues();
                // Walks backwards, comparing each element from index 0 onward with the one after
                // it. For [1, 5, 3] the step at index 1 finds 5 > 3 and asks for the warning,
                // while [1, 3, 5] saves directly. Values are unboxed into int, so the list must
                // hold no nulls here; an empty list (every row erased) saves directly.
                int lastValue = periods.isEmpty() ? 0 : periods.get(periods.size() - 1);
                boolean warningRequired = false;

                for (int i = periods.size() - 1; i >= 0; i--) {
                    if (periods.get(i) > lastValue) {
                        warningRequired = true;
                        break;
                    }

                    lastValue = periods.get(i);
                }

                if (warningRequired) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // The dialog is not cancelable and has only this button, so the only way out
                    // is to sort the adapter's values and then save.
                    alertDialogBuilder.setMessage(getString(R.string.warning_review_custom)).setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        adapter.sortValues();
                        saveReviewPeriodicity();
                    }).setCancelable(false).create();

                    alertDialogBuilder.show();
                } else {
                    saveReviewPeriodicity();
                }

                return true;
            case android.R.id.home:
                onBackPressed();
                setResult(RESULT_CANCELED, getIntent());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the save action is the first item of menu_save.
        MenuItem item = menu.getItem(0);

        item.setEnabled(saveEnabled);

        AppUtils.tintMenuByState(this, menu, null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.setCurrentScreen(this, "More - Custom Review Periodicity");

    }

}

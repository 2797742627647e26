/*
 * Hosts a subject's activities in two ViewPager tabs, dated on page 0 and not dated on page 1, and
 * owns the Realm that both fragments read through getRealm. The subject id arrives as the
 * subjectId intent extra; the Realm is opened in onCreate and closed in onDestroy. Selecting a
 * tab, or returning from request 200 or 400, calls onTabChanged. That call shows the add button
 * only on page 1, refreshes that tab's fragment so it reloads its list and claims the shared
 * bottom bar, and logs the screen. Back from page 1 goes to page 0 before finishing.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.TabPagerAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

public class SubjectActivitiesShow extends AppCompatActivity {

    /**
     * Read directly by the fragments and passed to the add screen; stays null if the intent had no
     * extras.
     */
    protected String subjectId;

    protected Realm realm;

    /**
     * Index of the current page, updated only by onPageSelected; 0 until the user changes tabs.
     */
    int selectedTab;

    private FloatingActionButton fab;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the two fragments in page order, dated then not dated; onTabChanged casts pages 0 and
     * 1 back to those types.
     */
    private TabPagerAdapter pagerAdapter;
    //fragments
    private final DatedActivitiesFragment datedFragment = new DatedActivitiesFragment();
    private final NotDatedActivitiesFragment notDatedFragment = new NotDatedActivitiesFragment();

    /**
     * Requests that views be initialized
     */
    private void initViews() {

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(SubjectActivitiesShow.this, ActivitiesAdd.class);
            intent.putExtra("subjectId", subjectId);
            // isScheduled is true only when page 0 is current.
            intent.putExtra("isScheduled", viewPager.getCurrentItem() == 0);
            // Request code 200 makes onActivityResult refresh the current tab on return.
            startActivityForResult(intent, 200);
        });

        // Hidden at start because page 0 shows first; onTabChanged shows it only on page 1.
        fab.hide();

        tabLayout = findViewById(R.id.tabs);

        viewPager = findViewById(R.id.viewpager);
        setupViewPager();
    }

    /**
     * Sets up the toolbar of the activity
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets up the tabs and their pages for the activity
     */
    private void setupViewPager() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(datedFragment, getString(R.string.subject_show_dated_activities_title));
        pagerAdapter.addPage(notDatedFragment, getString(R.string.subject_show_not_dated_activities));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Kept so onActivityResult can refresh the same tab later.
                selectedTab = position;
                onTabChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Handles the actions required when the tab changes
     */
    private void onTabChanged(int position) {
        // Each branch refreshes only the newly shown fragment, so the bottom bar menu and its
        // listener match the visible tab.
        if (position == 0) {
            fab.hide();
            ((DatedActivitiesFragment) pagerAdapter.getItem(0)).refreshData();
            AnalyticsHelper.setCurrentScreen(this, "Activity - Scheduled Activities");
            AnalyticsHelper.logEventWithParams("review_tab_changed", "Screen",
                    "changed tab on subject activities", new String[]{"selected_tab",
                    "past activities"});

        } else {
            fab.show();
            ((NotDatedActivitiesFragment) pagerAdapter.getItem(1)).refreshData();
            AnalyticsHelper.setCurrentScreen(this, "Activity - Unscheduled Activities");
            AnalyticsHelper.logEventWithParams("review_tab_changed", "Screen",
                    "changed tab on subject activities", new String[]{"selected_tab",
                    "unscheduled activities"});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 with result 999 rebuilds the pages and passes 999 on to this activity's
        // caller along with the launching intent.
        if (requestCode == 100 && resultCode == 999) {
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }

            setResult(999, getIntent());
        } else if (requestCode == 200 || requestCode == 400) {
            // The result code is not checked, so a cancelled add screen also refreshes the current
            // tab.
            onTabChanged(selectedTab);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // From page 1, back returns to page 0 instead of closing; from page 0 the activity
        // finishes with a slide animation.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
            invalidateOptionsMenu();
        } else {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_show_review);

        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            subjectId = intent.getStringExtra("subjectId");
        } else {
            // finish() does not end onCreate, so the Realm and views below are still set up, and
            // onDestroy closes the Realm as usual.
            finish();
        }

        // start existing Realm, or create a new one if it doesn't exist
        this.realm = Realm.getDefaultInstance();

        // Views are set up after the Realm is opened because the pager's fragments call getRealm
        // when they build their lists.
        setupToolbar();
        initViews();
    }

    @Override
    protected void onDestroy() {

        if (this.realm != null) {
            this.realm.close();
        }

        // Nulled so getRealm returns null after destruction rather than a closed instance.
        this.realm = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public Realm getRealm() {
        return realm;
    }

}

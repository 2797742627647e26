package com.pelsavik.easystudy.navigation.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.navigation.main.agenda.DailyAgendaFragment;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaAddSession;
import com.pelsavik.easystudy.navigation.main.goals.GoalsFragment;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsMenuFragment;
import com.pelsavik.easystudy.navigation.main.statistics.StatisticsFragment;
import com.pelsavik.easystudy.navigation.main.subjects.SubjectsFragment;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectAdd;

import io.realm.Realm;

/**
 * The main screen: a bottom navigation over today's agenda, the subjects, the goals, the
 * statistics and the settings, each page a fragment that gives the toolbar its title. The floating
 * button adds to the page it is shown on. Screens the pages open report back here, and a result
 * that changed data reloads the current page.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True when the screen was opened right after the setup created the plan.
     */
    public boolean cameFromSetup;

    private Realm realm;
    private BottomNavigationView navigation;
    private FloatingActionButton fab;
    private Fragment currentFragment;

    /**
     * The instance the pages share; a closed one is replaced.
     */
    public Realm getRealm() {
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    public void setFabVisible(boolean visible) {
        fab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the page selected in the bottom navigation, after the request requestCode ended with
     * resultCode.
     */
    public void refreshNavigationSelection(int requestCode, int resultCode) {
        showPage(navigation.getSelectedItemId());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void showPage(int itemId) {
        Fragment fragment;
        switch (itemId) {
            case R.id.navigation_subjects:
                fragment = new SubjectsFragment();
                break;
            case R.id.navigation_goals:
                fragment = new GoalsFragment();
                break;
            case R.id.navigation_statistics:
                fragment = new StatisticsFragment();
                break;
            case R.id.navigation_settings:
                fragment = new MainSettingsMenuFragment();
                break;
            default:
                fragment = new DailyAgendaFragment();
                break;
        }

        // The agenda and subjects pages add with the button; the goals page shows it itself.
        setFabVisible(itemId == R.id.navigation_agenda || itemId == R.id.navigation_subjects);

        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitNow();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(((TitleFragmentController) fragment).getTitle());
        }
    }

    private void onFabClicked() {
        int itemId = navigation.getSelectedItemId();

        if (itemId == R.id.navigation_goals) {
            ((GoalsFragment) currentFragment).addGoal();
            return;
        }

        Intent intent;
        int requestCode;
        if (itemId == R.id.navigation_subjects) {
            // Opened without extras, so the subject screen is in add mode.
            intent = new Intent(this, ActivitySubjectAdd.class);
            requestCode = 400;
        } else {
            // A session added to today's agenda.
            AgendaModel agenda = StudyPlanHelper.getOrCreateAgenda(DateUtils.getToday());
            intent = new Intent(this, MainAgendaAddSession.class);
            intent.putExtra("agendaId", agenda.getId());
            intent.putExtra("agendaDate", agenda.getDate());
            intent.putExtra("position", 0);
            requestCode = 500;
        }

        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cameFromSetup = getIntent().getBooleanExtra("cameFromSetup", false);

        setupToolbar();

        // The plan's date range (a day before the first session to a day after the last) that the
        // late-sessions check and their reorganisation rely on; set after the plan changed.
        DateUtils.initDateRange(this);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> onFabClicked());

        navigation = findViewById(R.id.main_navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });

        showPage(navigation.getSelectedItemId());

        // The billing re-check runs once, when the main screen is created.
        AppUtils.checkTrialExpiry(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 400 || resultCode == 500 || resultCode == 750 || resultCode == RESULT_OK) {
            refreshNavigationSelection(requestCode, resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }
}

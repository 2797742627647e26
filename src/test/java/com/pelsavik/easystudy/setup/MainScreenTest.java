/*
 * Drives the main screen through each page of its bottom navigation and checks the page shown, the
 * toolbar title and what the floating button does there. The test first stores a plan with two
 * subjects through createCyclePlan and then builds MainActivity. open() selects a navigation item
 * and reads the fragment in main_container. fab() taps the shared button and returns the intent it
 * started. Pages are visited in the order agenda, subjects, goals, statistics and settings, and
 * one button view is checked on each.
 */
package com.pelsavik.easystudy.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.agenda.DailyAgendaFragment;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaAddSession;
import com.pelsavik.easystudy.navigation.main.goals.GoalsFragment;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsAddPeriodicGoal;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsMenuFragment;
import com.pelsavik.easystudy.navigation.main.statistics.StatisticsFragment;
import com.pelsavik.easystudy.navigation.main.subjects.SubjectsFragment;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectAdd;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.realm.Realm;

public class MainScreenTest extends SetupTestCase {

    /**
     * Assigned by the test before open() or fab() runs; both helpers read it and fail with a
     * NullPointerException while it is still null.
     */
    private MainActivity main;

    /** Taps a page in the bottom navigation; returns the fragment shown and checks the toolbar's title. */
    private Fragment open(int itemId, Class<? extends Fragment> page, int titleId) {
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(itemId);
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The class must match exactly, so a subclass of page would fail this check.
        assertEquals(page, shown.getClass());
        // getTitle() returns a CharSequence, so toString() is needed for equality with the String
        // resource.
        assertEquals(main.getString(titleId), main.getSupportActionBar().getTitle().toString());
        return shown;
    }

    /** Taps the floating button and returns the screen it opened. */
    private Intent fab() {
        // The button is shared by every page, so what it opens depends on the page selected last.
        main.findViewById(R.id.fab).performClick();
        idle();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // only what its own tap started; on the goals page the result is ignored because a choice
        // follows the tap.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void everyPageOpensWithItsTitleAndTheButtonAddsToIt() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // Draining this intent keeps it from being taken later for the one fab() returns.
        shadowOf(main).getNextStartedActivity(); // the main screen the plan opened
        // Fetched once and reused, because the same button view stays in the activity while the
        // pages change around it.
        View button = main.findViewById(R.id.fab);

        open(R.id.navigation_agenda, DailyAgendaFragment.class, R.string.title_daily_agenda);
        Intent addSession = fab();
        assertEquals(MainAgendaAddSession.class.getName(), addSession.getComponent().getClassName());
        // The add-session intent carries only an agenda id; the agenda it names is looked up in
        // Realm and must be dated today, and try-with-resources closes the Realm instance.
        try (Realm realm = Realm.getDefaultInstance()) {
            AgendaModel agenda = realm.where(AgendaModel.class).equalTo("id", addSession.getStringExtra("agendaId")).findFirst();
            assertEquals(DateUtils.getToday(), agenda.getDate());
        }

        open(R.id.navigation_subjects, SubjectsFragment.class, R.string.title_activity_subjects);
        Intent addSubject = fab();
        assertEquals(ActivitySubjectAdd.class.getName(), addSubject.getComponent().getClassName());
        // Either no extras bundle or an empty one counts as opening the screen to add rather than
        // edit.
        assertTrue(addSubject.getExtras() == null || addSubject.getExtras().isEmpty()); // add mode

        open(R.id.navigation_goals, GoalsFragment.class, R.string.goals_page_title);
        // Checked here because the button is hidden on the two pages visited after this one.
        assertEquals(View.VISIBLE, button.getVisibility());
        fab();
        pick(1); // a periodic goal
        assertEquals(MainGoalsAddPeriodicGoal.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        open(R.id.navigation_statistics, StatisticsFragment.class, R.string.title_statistics_dairy);
        assertEquals(View.GONE, button.getVisibility());
        open(R.id.navigation_settings, MainSettingsMenuFragment.class, R.string.menu_main_settings);
        assertEquals(View.GONE, button.getVisibility());
    }
}

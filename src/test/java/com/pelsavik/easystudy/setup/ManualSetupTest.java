/*
 * Walks the manual setup that the plan wizard opens, adds two subjects through ActivitySubjectAdd
 * and its colour and cycle dialogs, and lets the setup hand off to MainActivity. Robolectric does
 * not launch started activities by itself, so each next screen is built from the intent the
 * previous one started. The subject screen's result is handed back to the setup with
 * receiveResult. The test then checks today's agenda rows and that every stored History session
 * falls on the current weekday.
 */
package com.pelsavik.easystudy.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectAdd;
import com.pelsavik.easystudy.navigation.setup.manual.SetupActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

public class ManualSetupTest extends SetupTestCase {

    /**
     * Looks up a dialog fragment by its tag after idling; a tag that names no fragment gives null,
     * and one that names a non-dialog fragment fails the cast.
     */
    private static DialogFragment dialog(ActivitySubjectAdd add, String tag) {
        idle();
        return (DialogFragment) add.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds a subject on the subject screen the setup opens: its name, the third colour, and either
     * a review cycle of once or today's weekday as its study day.
     */
    private static void addSubject(SetupActivity setup, String name, boolean onTodaysWeekday) {
        setup.findViewById(R.id.fab).performClick();
        // The setup's floating button starts the subject screen, and its intent is built into a
        // live ActivitySubjectAdd so that the form can be filled.
        Intent intent = shadowOf(setup).getNextStartedActivity();
        ActivitySubjectAdd add = Robolectric.buildActivity(ActivitySubjectAdd.class, intent).setup().visible().get();
        ((EditText) add.findViewById(R.id.add_subject_name)).setText(name);

        add.findViewById(R.id.add_subject_choose_color).performClick();
        RecyclerView colors = dialog(add, "colorDialog").getDialog().findViewById(R.id.color_picker_recycler_view);
        // Taps the third entry, index 2, of the colour picker through the row's inner view;
        // getChildAt counts only laid-out rows, so the picker must show at least three.
        colors.getChildAt(2).findViewById(R.id.setup_add_name).performClick();

        add.findViewById(R.id.add_subject_cycle).performClick();
        DialogFragment cycle = dialog(add, "cycleDialog");
        if (onTodaysWeekday) {
            cycle.getDialog().findViewById(R.id.subject_cycle_per_week_day_radio).performClick();
            DialogFragment days = dialog(add, "cycleDay");
            RecyclerView grid = days.getDialog().findViewById(R.id.day_chooser_recycler_view);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Wednesday (4) the tap
            // goes to index 3 of the day grid.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // Sunday first
            grid.getChildAt(today).findViewById(R.id.day_chooser_day_btn).performClick();
            // Closes the day chooser with the chosen day.
            days.getDialog().findViewById(R.id.day_chooser_concluded_btn).performClick();
        } else {
            cycle.getDialog().findViewById(R.id.subject_cycle_once_radio).performClick();
        }
        idle();

        clickMenu(add, R.id.action_save);
        // Without this hand-back the setup never receives the saved subject, and its list stays as
        // it was.
        shadowOf(setup).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    @Test
    public void manualPlanShowsTheSessionsOfTheSubjectsCreated() {
        SetupActivityPlan wizard = Robolectric.buildActivity(SetupActivityPlan.class).setup().visible().get();
        idle();
        wizard.findViewById(R.id.setup_plan_create_manually).performClick();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(wizard).getNextStartedActivity()).setup().visible().get();
        idle();

        // Maths gets the once cycle and history a fixed weekday; the lower-case name comes back as
        // History in the list below.
        addSubject(setup, "Maths", false);
        addSubject(setup, "history", true);
        RecyclerView subjects = setup.findViewById(R.id.setup_subjects_recycler_view);
        assertEquals(Arrays.asList("Maths", "History"), texts(subjects, R.id.subjects_recycler_view_name));

        clickMenu(setup, R.id.action_setup_next); // on to the subjects per weekday (4 each)
        // The second next finishes the setup and starts the main screen.
        clickMenu(setup, R.id.action_setup_next);

        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        idle();
        // Today holds History on its fixed day and Maths in the three places the cycle fills.
        assertEquals(Arrays.asList("Maths", "Maths", "Maths", "History"),
                texts(main.findViewById(R.id.fragment_agenda_recycler_view), R.id.agenda_item_name));

        try (Realm realm = Realm.getDefaultInstance()) {
            // subject.name follows the link from each session to its subject.
            List<StudySessionModel> history = realm.where(StudySessionModel.class).equalTo("subject.name", "History").findAll();
            assertFalse(history.isEmpty());
            // Every History session must share today's weekday, because the subject's only study
            // day was set to today's.
            int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            for (StudySessionModel session : history) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(session.getDate());
                assertEquals(weekday, calendar.get(Calendar.DAY_OF_WEEK));
            }
        }
    }
}

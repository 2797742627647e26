/*
 * Runs the plan wizard that the launcher opens on a first start and checks what each path stores
 * and shows. openWizard turns the launcher's started intent into a live SetupActivityPlan. Each
 * test picks a course template, edits its subjects, answers the step choices and presses next
 * until the wizard starts MainActivity. Results are read from the screens or from
 * StudySessionModel rows in the default Realm, matched by subject name. The paths are a
 * review-cycle plan, fixed-day plans changed by a drag, a move onto a header and an extra session,
 * a plan with fewer subjects, and steps refused when nothing is chosen.
 */
package com.pelsavik.easystudy.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.navigation.setup.manual.SetupActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlanFixedDaysAdd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

public class SetupWizardTest extends SetupTestCase {

    /** The first start: the launcher opens the wizard. */
    private static SetupActivityPlan openWizard() {
        PreIntroActivity launcher = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        // On a first start the launcher's next activity is the wizard; once a plan exists it is
        // MainActivity, as the first test checks at its end.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        SetupActivityPlan wizard = Robolectric.buildActivity(SetupActivityPlan.class, intent).setup().visible().get();
        idle();
        return wizard;
    }

    private static void addSubject(Activity wizard, String name) {
        // The fab reveals the name field, and IME_ACTION_DONE submits the typed name as the
        // keyboard's done key would.
        wizard.findViewById(R.id.fab).performClick();
        EditText field = wizard.findViewById(R.id.setup_plan_subjects_add_new_name);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Sets every weekday's spinner on the subjects-per-day page to the item at position. */
    private static void subjectsPerWeekday(Activity wizard, int position) {
        ListView weekdays = wizard.findViewById(R.id.setup_one_listview);
        // getChildCount counts only the rows the ListView has laid out, so every weekday's spinner
        // is set only when all seven rows fit on screen.
        for (int i = 0; i < weekdays.getChildCount(); i++) {
            ((Spinner) weekdays.getChildAt(i).findViewById(R.id.setup_list_view_item_spinner)).setSelection(position);
        }
        idle();
    }

    private static long sessionsOf(String subjectName) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Counts the sessions whose linked subject has this name, as a long; the Realm
            // instance is closed before the method returns.
            return realm.where(StudySessionModel.class).equalTo("subject.name", subjectName).count();
        }
    }

    @Test
    public void planFromATemplateOpensTodaysAgendaAndLaterStartsOpenTheMainScreen() {
        SetupActivityPlan wizard = openWizard();
        // Typing Med and taking the first suggestion loads the Medicine template, whose five
        // subjects come before the added Genetics.
        pickTemplate(wizard, "Med");
        assertEquals("Medicine", ((TextView) wizard.findViewById(R.id.setup_plan_subjects_plan_title)).getText().toString());
        addSubject(wizard, "Genetics");
        RecyclerView subjects = wizard.findViewById(R.id.setup_plan_subjects_recycler_view);
        assertEquals(Arrays.asList("Anatomy", "Biochemistry", "Histology", "Pharmacology", "Physiology", "Genetics"),
                texts(subjects, R.id.subjects_recycler_view_name));

        clickMenu(wizard, R.id.action_setup_next);
        pick(1); // in a review cycle
        // One row per subject: five from the template plus Genetics gives 6.
        assertEquals(6, ((ListView) wizard.findViewById(R.id.setup_subject_times_list_view)).getCount());
        clickMenu(wizard, R.id.action_setup_next);
        // Position 2 on each weekday's spinner; with it, today's agenda holds two sessions,
        // Anatomy and Biochemistry.
        subjectsPerWeekday(wizard, 2);
        clickMenu(wizard, R.id.action_setup_next);

        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        idle();
        assertEquals(main.getString(R.string.title_daily_agenda), main.getSupportActionBar().getTitle().toString());
        RecyclerView agenda = main.findViewById(R.id.fragment_agenda_recycler_view);
        assertEquals(Arrays.asList("Anatomy", "Biochemistry"), texts(agenda, R.id.agenda_item_name));
        // Genetics is not among today's rows but has sessions on other days, so a subject added in
        // the wizard still enters the plan.
        assertTrue(sessionsOf("Genetics") > 0);

        // A second launcher start, after the plan was stored, goes straight to MainActivity.
        PreIntroActivity later = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A subject added in the wizard stays in the plan when the study-days page was rearranged and
     * the user went back to the subjects and on again.
     */
    @Test
    public void aSubjectAddedInTheWizardKeepsItsStudyDayAfterADragAndGoingBack() {
        SetupActivityPlan wizard = openWizard();
        pickTemplate(wizard, "Law");
        addSubject(wizard, "Roman Law");
        clickMenu(wizard, R.id.action_setup_next);
        pick(0); // on fixed study days

        // Drags Roman Law (under Monday, after Civil Law) by its handle one row up.
        RecyclerView days = wizard.findViewById(R.id.setup_plan_fixed_days_recycler_view);
        // Index 3 follows the Sunday header, the Monday header and Civil Law, which puts Roman Law
        // under Monday.
        View row = days.getChildAt(3);
        assertEquals("Roman Law", ((TextView) row.findViewById(R.id.subjects_recycler_view_name)).getText().toString());
        View handle = row.findViewById(R.id.subjects_recycler_view_drag);
        // The touch point is the centre of the handle, with its top offset by the row's top so
        // that it lands in the list's coordinates.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down event on the handle, then six moves of a quarter row each, idling after every
        // move so the drag can follow.
        days.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            days.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y - row.getHeight() * step / 4f, 0));
            idle();
        }
        // Lifts at 1.5 rows above the start, the same point as the last move (6 × 0.25).
        days.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.5f, 0));
        idle();

        // Back returns to the subjects page, and Roman Law must still be listed there.
        wizard.onBackPressed();
        idle();
        assertTrue(texts(wizard.findViewById(R.id.setup_plan_subjects_recycler_view), R.id.subjects_recycler_view_name).contains("Roman Law"));
        clickMenu(wizard, R.id.action_setup_next);
        // The fixed-days page is rebuilt on the way forward and must still hold Roman Law.
        pick(0);
        assertTrue(texts(wizard.findViewById(R.id.setup_plan_fixed_days_recycler_view), R.id.subjects_recycler_view_name).contains("Roman Law"));
        clickMenu(wizard, R.id.action_setup_next);
        clickMenu(wizard, R.id.action_setup_next);

        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        // One row up leaves Roman Law under the Monday header, above Civil Law, so all of its
        // sessions stay on Monday.
        assertStudiedOnlyOn("Roman Law", Calendar.MONDAY);
    }

    /** The plan has sessions of the subject, all on the weekday. */
    private static void assertStudiedOnlyOn(String subject, int weekday) {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<StudySessionModel> sessions = realm.where(StudySessionModel.class).equalTo("subject.name", subject).findAll();
            // Fails when the subject has no sessions at all, so the loop cannot pass over an empty
            // result; the subject's name serves as the message of each check.
            assertFalse(sessions.isEmpty());
            for (StudySessionModel session : sessions) {
                assertEquals(subject, weekday, DateUtils.toCalendar(session.getDate()).get(Calendar.DAY_OF_WEEK));
            }
        }
    }

    /** From the study-days page, the extra session chooser: taps the rows in turn, then choose. */
    private static void addExtraSession(SetupActivityPlan wizard, int... taps) {
        wizard.findViewById(R.id.setup_fab).performClick();
        // setup_fab starts the chooser for a result, and the recorded request's intent is built
        // into a live chooser.
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        SetupActivityPlanFixedDaysAdd chooser = Robolectric.buildActivity(SetupActivityPlanFixedDaysAdd.class, request.intent).setup().visible().get();
        idle();
        RecyclerView rows = chooser.findViewById(R.id.setup_fixed_days_add_recycler_view);
        for (int tap : taps) {
            // Taps each given row's name view in the order given, by index among the rows laid
            // out.
            rows.getChildAt(tap).findViewById(R.id.subjects_recycler_view_name).performClick();
        }
        clickMenu(chooser, R.id.action_setup_choose);
        // The chooser's result goes back to the wizard under the same request intent, as
        // onActivityResult would receive it.
        shadowOf(wizard).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    @Test
    public void anExtraSessionIsChosenAmongOthersAndAMoveOntoTheTopHeaderEndsBelowIt() {
        SetupActivityPlan wizard = openWizard();
        pickTemplate(wizard, "Law");
        clickMenu(wizard, R.id.action_setup_next);
        pick(0); // on fixed study days
        RecyclerView days = wizard.findViewById(R.id.setup_plan_fixed_days_recycler_view);
        // The first five rows are the Sunday header, the Monday header with Civil Law, and the
        // Tuesday header with Constitutional Law.
        assertEquals(Arrays.asList("Domingo", "Segunda-feira", "Civil Law", "Terça-feira", "Constitutional Law"), texts(days).subList(0, 5));

        // Constitutional Law dragged onto the top header lands right below it, on Sunday.
        new TouchCallbackHelper((TouchCallbackHelperAdapter) days.getAdapter()).onMove(days,
                days.findViewHolderForAdapterPosition(4), days.findViewHolderForAdapterPosition(0));
        idle();
        // Constitutional Law now follows the Sunday header, moved from position 4 to 1 rather than
        // 0, so no subject sits above the first header.
        assertEquals(Arrays.asList("Domingo", "Constitutional Law", "Segunda-feira", "Civil Law", "Terça-feira"), texts(days).subList(0, 5));

        // Civil Law, Constitutional Law, then Civil Law again: Civil Law is chosen.
        addExtraSession(wizard, 0, 1, 0);
        // The chosen session appears under a new top header for unallocated sessions, which pushes
        // the weekday rows down by two.
        assertEquals(Arrays.asList("Não alocados", "Civil Law", "Domingo", "Constitutional Law", "Segunda-feira"), texts(days).subList(0, 5));

        clickMenu(wizard, R.id.action_setup_next);
        clickMenu(wizard, R.id.action_setup_next);
        // Two nexts finish the wizard, and the moved subject is studied only on Sunday.
        assertStudiedOnlyOn("Constitutional Law", Calendar.SUNDAY);
    }

    @Test
    public void fewerThanFiveSubjectsOnFixedDaysAreEachPlacedOnceUnderTheWeekdays() {
        SetupActivityPlan wizard = openWizard();
        pickTemplate(wizard, "Law");
        RecyclerView subjects = wizard.findViewById(R.id.setup_plan_subjects_recycler_view);
        // Deleting the row at index 0 twice removes the first two template subjects and leaves
        // three.
        for (int i = 0; i < 2; i++) {
            subjects.getChildAt(0).findViewById(R.id.subjects_recycler_view_delete).performClick();
            idle();
        }
        clickMenu(wizard, R.id.action_setup_next);
        pick(0); // on fixed study days

        // A header for each of the seven days, and each of the three subjects once.
        assertEquals(7 + 3, ((RecyclerView) wizard.findViewById(R.id.setup_plan_fixed_days_recycler_view)).getAdapter().getItemCount());
        clickMenu(wizard, R.id.action_setup_next);
        clickMenu(wizard, R.id.action_setup_next);

        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        // The three remaining subjects take Monday, Tuesday and Wednesday in list order.
        assertStudiedOnlyOn("Criminal Law", Calendar.MONDAY);
        assertStudiedOnlyOn("Labour Law", Calendar.TUESDAY);
        assertStudiedOnlyOn("Tax Law", Calendar.WEDNESDAY);
    }

    @Test
    public void stepsWithNothingChosenAreRefusedWithTheirWarning() {
        SetupActivityPlan wizard = openWizard();
        pickTemplate(wizard, "Comp");
        RecyclerView subjects = wizard.findViewById(R.id.setup_plan_subjects_recycler_view);
        // The count is read again after each deletion, so the loop ends once the adapter is empty;
        // it always deletes the row at index 0.
        while (subjects.getAdapter().getItemCount() > 0) {
            subjects.getChildAt(0).findViewById(R.id.subjects_recycler_view_delete).performClick();
            idle();
        }
        clickMenu(wizard, R.id.action_setup_next);
        assertEquals(wizard.getString(R.string.select_a_subject), ShadowToast.getTextOfLatestToast());
        // The subjects list stays attached after the warning, so the wizard did not move on to the
        // next page.
        assertTrue(subjects.isAttachedToWindow());

        addSubject(wizard, "Algorithms");
        clickMenu(wizard, R.id.action_setup_next);
        // A review cycle again, as in the first test.
        pick(1);
        clickMenu(wizard, R.id.action_setup_next);
        // Position 0 on every weekday's spinner, which the step below refuses as nothing chosen.
        subjectsPerWeekday(wizard, 0);
        // Clears the latest toast, so the check below passes only on a toast raised by this click.
        ShadowToast.reset();
        clickMenu(wizard, R.id.action_setup_next);
        assertEquals(wizard.getString(R.string.general_message_need_to_select), ShadowToast.getTextOfLatestToast());
        // No activity started and no session stored for Algorithms: the refusal comes before the
        // plan is written.
        assertNull(shadowOf(wizard).getNextStartedActivity());
        assertEquals(0, sessionsOf("Algorithms"));

        // The manual setup refuses to go on without a subject.
        SetupActivity manual = Robolectric.buildActivity(SetupActivity.class).setup().visible().get();
        ShadowToast.reset();
        clickMenu(manual, R.id.action_setup_next);
        assertEquals(manual.getString(R.string.select_a_subject), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.setup_subjects_layout).getVisibility());
    }
}

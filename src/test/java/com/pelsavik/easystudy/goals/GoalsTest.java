/*
 * Tests the goal screens on a two-subject plan with one session a day. Each test puts goals and
 * study sessions straight into Realm, reaches the goals page and its rows through GoalScreens, and
 * moves between screens with the base-case helpers (next, pick, press, clickMenu, returnResult).
 * These helpers take the place of started activities and dialogs. Rows are compared as "subject:
 * goal line" strings. Goal objects are managed Realm objects fetched before a screen acts, so the
 * screen's committed writes show through them in later assertions.
 */
package com.pelsavik.easystudy.goals;

import static com.pelsavik.easystudy.goals.GoalScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsAddObjectiveGoal;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsAddPeriodicGoal;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsArchived;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsArchivedShow;
import com.pelsavik.easystudy.navigation.main.goals.MainObjectiveGoalsShow;
import com.pelsavik.easystudy.navigation.main.goals.MainPeriodicGoalsShow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

/** The goal screens, run from the main screen's goals page on a plan made for the run. */
public class GoalsTest extends AppTestCase {

    private Realm realm;
    /**
     * JUnit makes a new instance for each test, so each test has its own today value.
     */
    private final Date today = DateUtils.getToday();

    @Before
    public void makePlan() {
        // Seven ones: one review on every weekday, for Maths and History. studied relies on this
        // plan having a session on each day it names.
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        realm = Realm.getDefaultInstance();
    }

    private String subjectId(String name) {
        // Looks up the first subject with that exact name. An unknown name makes findFirst return
        // null, and the getId call then fails.
        return realm.where(SubjectModel.class).equalTo("name", name).findFirst().getId();
    }

    private GoalModel store(GoalModel goal) {
        // copyToRealm stores a copy. The managed object is looked up by id and returned, so later
        // changes made by the screens can be read through it.
        realm.executeTransaction(r -> r.copyToRealm(goal));
        return realm.where(GoalModel.class).equalTo("id", goal.getId()).findFirst();
    }

    /** Records study time on the plan's session of the given day. */
    private void studied(int day, long seconds) {
        // Finds the session dated today plus the given number of days. If there is none, findFirst
        // gives null and the setter call throws.
        realm.executeTransaction(r -> r.where(StudySessionModel.class)
                .equalTo("date", DateUtils.addDays(today, day)).findFirst().setStudyTime(seconds));
    }

    /** A past session of the subject, studied for the given time. */
    private void studiedBefore(String subject, int day, long seconds) {
        // Past days get a new session made for the subject here instead of being looked up.
        realm.executeTransaction(r -> {
            StudySessionModel session = r.copyToRealm(new StudySessionModel(
                    r.where(SubjectModel.class).equalTo("name", subject).findFirst(), DateUtils.addDays(today, day)));
            session.setStudyTime(seconds);
        });
    }

    private static String day(Date date) {
        // The same day/month/year pattern that the period texts are checked against.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void thePageListsTheGoalsOfTheChosenDay() {
        // An open objective goal with its deadline five days on.
        store(new GoalModel(subjectId("Maths"), today, "Read chapter 3", DateUtils.addDays(today, 5)));
        // Due and completed today.
        GoalModel done = store(new GoalModel(subjectId("Maths"), today, "Solve the exercises", today));
        realm.executeTransaction(r -> {
            done.setCompleted(true);
            done.setCompletedDate(today);
        });
        // A periodic goal for History of 2 hours every 7 days, starting tomorrow.
        store(new GoalModel(subjectId("History"), DateUtils.addDays(today, 1), 2, 7));

        MainActivity main = goalsPage();
        assertEquals(DateUtils.formatShortLocalDate(today), text(main, R.id.goals_date_text));
        // Today's list holds both Maths objective goals, the one done today included. The History
        // goal has not started yet.
        assertEquals(Arrays.asList("Maths: Read chapter 3", "Maths: Solve the exercises"), goalRows(main));

        // The next day: the periodic goal has started, the goal done today is no longer listed.
        main.findViewById(R.id.goals_date_forward).performClick();
        assertEquals(DateUtils.formatShortLocalDate(DateUtils.addDays(today, 1)), text(main, R.id.goals_date_text));
        // A day later the History periodic goal comes first, and the goal completed today is left
        // out.
        assertEquals(Arrays.asList("History: 2 hours", "Maths: Read chapter 3"), goalRows(main));
    }

    @Test
    public void addAnObjectiveGoal() {
        MainActivity main = goalsPage();
        main.findViewById(R.id.fab).performClick();
        // Row 0 of the add-goal chooser is the objective goal.
        pick(0);
        MainGoalsAddObjectiveGoal add = next(main, MainGoalsAddObjectiveGoal.class);

        add.findViewById(R.id.goals_add_goal_select_subject).performClick();
        pick(2); // the last row: all subjects
        clickMenu(add, R.id.action_add);
        // An empty objective is rejected with a dialog, and nothing is stored.
        assertTrue(dialogTexts().contains(add.getString(R.string.error_goal_fields_empty)));
        assertEquals(0, realm.where(GoalModel.class).count());

        type(add, R.id.goals_add_goal_objective, "Finish the syllabus");
        add.findViewById(R.id.goals_add_goal_select_period).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // The deadline is set 30 days on through the date picker, and must be stored exactly.
        Calendar deadline = DateUtils.toCalendar(DateUtils.addDays(today, 30));
        picker.updateDate(deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        clickMenu(add, R.id.action_add);
        returnResult(add, main);

        GoalModel goal = realm.where(GoalModel.class).findFirst();
        // The all-subjects choice is stored as subject id "500", and the row shows it as "All
        // subjects".
        assertEquals("500", goal.getSubjectId());
        assertEquals(deadline.getTime(), goal.getDeadline());
        assertEquals(Collections.singletonList("All subjects: Finish the syllabus"), goalRows(main));
    }

    @Test
    public void markAnObjectiveGoalDoneAndPendingEditAndDeleteIt() {
        store(new GoalModel(subjectId("Maths"), today, "Read chapter 3", DateUtils.addDays(today, 5)));
        MainActivity main = goalsPage();
        openRow(main, "Maths: Read chapter 3");
        MainObjectiveGoalsShow show = next(main, MainObjectiveGoalsShow.class);
        // Fetched before the toggles, and it shows each toggle because it is a managed object.
        GoalModel goal = realm.where(GoalModel.class).findFirst();

        // The same button marks the goal done with today's date, then marks it pending again and
        // clears the date.
        show.findViewById(R.id.goals_show_mark_as_completed).performClick();
        assertTrue(goal.isCompleted());
        assertEquals(today, goal.getCompletedDate());
        assertEquals("Completed on: " + DateUtils.formatShortLocalDate(today), text(show, R.id.goals_show_completed_on));
        show.findViewById(R.id.goals_show_mark_as_completed).performClick();
        assertFalse(goal.isCompleted());
        assertNull(goal.getCompletedDate());
        assertEquals("Pending", text(show, R.id.goals_show_completed_on));

        clickMenu(show, R.id.action_edit);
        MainGoalsAddObjectiveGoal edit = next(show, MainGoalsAddObjectiveGoal.class);
        assertEquals("Read chapter 3", text(edit, R.id.goals_add_goal_objective));
        type(edit, R.id.goals_add_goal_objective, "Read chapter 4");
        clickMenu(edit, R.id.action_save);
        // Hands the edit screen's result back to the show screen, which then shows the new
        // objective.
        returnResult(edit, show);
        assertEquals("Read chapter 4", text(show, R.id.goals_show_objective));

        clickMenu(show, R.id.action_edit);
        edit = next(show, MainGoalsAddObjectiveGoal.class);
        // Deleting needs a confirmation. The show screen then finishes, and the goal is gone from
        // Realm.
        edit.findViewById(R.id.goals_add_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(edit, show);
        assertTrue(show.isFinishing());
        assertEquals(0, realm.where(GoalModel.class).count());
    }

    @Test
    public void addAPeriodicGoalAndReplaceItByOneOfTheSameKind() {
        MainActivity main = goalsPage();
        main.findViewById(R.id.fab).performClick();
        // Row 1 of the add-goal chooser is the periodic goal.
        pick(1);
        MainGoalsAddPeriodicGoal add = next(main, MainGoalsAddPeriodicGoal.class);
        type(add, R.id.goals_add_goal_periodic_select_goal, "3");
        add.findViewById(R.id.goals_add_goal_periodic_select_subject).performClick();
        pick(0); // Maths
        add.findViewById(R.id.goals_add_goal_periodic_select_periodicity).performClick();
        // Item 1 of the periodicity list is 15 days, as the stored periodicity shows.
        pick(1); // 15 days
        add.findViewById(R.id.goals_add_goal_periodic_select_date).performClick();
        Calendar start = DateUtils.toCalendar(DateUtils.addDays(today, 1));
        ((DatePickerDialog) dialog()).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        clickMenu(add, R.id.action_add);
        returnResult(add, main);

        GoalModel first = realm.where(GoalModel.class).findFirst();
        assertEquals(subjectId("Maths"), first.getSubjectId());
        assertEquals(3, first.getGoalTotalTime());
        assertEquals(15, first.getPeriodicity());
        assertEquals(start.getTime(), first.getInitialDate());
        // The goal starts tomorrow, so today's list is empty and the next day lists it.
        assertEquals(Collections.emptyList(), goalRows(main));
        main.findViewById(R.id.goals_date_forward).performClick();
        assertEquals(Collections.singletonList("Maths: 3 hours"), goalRows(main));

        // A second 15-day goal for Maths: the old one is offered for archiving.
        main.findViewById(R.id.fab).performClick();
        pick(1);
        add = next(main, MainGoalsAddPeriodicGoal.class);
        type(add, R.id.goals_add_goal_periodic_select_goal, "5");
        add.findViewById(R.id.goals_add_goal_periodic_select_subject).performClick();
        pick(0);
        add.findViewById(R.id.goals_add_goal_periodic_select_periodicity).performClick();
        pick(1);
        clickMenu(add, R.id.action_add);
        // The clash is reported as an existing goal. The positive button archives the old goal
        // with today as its completed date, and the new one is stored.
        assertTrue(dialogTexts().contains(add.getString(R.string.error_goal_already_exists)));
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(add, main);

        assertTrue(first.isArchived());
        assertEquals(today, first.getCompletedDate());
        GoalModel second = realm.where(GoalModel.class).equalTo("isArchived", false).findFirst();
        assertEquals(5, second.getGoalTotalTime());
        assertEquals(Collections.singletonList("Maths: 5 hours"), goalRows(main));
    }

    @Test
    public void aPeriodicGoalShowsItsPeriodDayByDayAndCanBeEdited() {
        // A 2-hour, 7-day goal for all subjects (id "500"), starting today.
        store(new GoalModel("500", today, 2, 7));
        // 5400 s is 1h 30m. With the 1800 s on day 6 the period holds 7200 s, which is 2 hours or
        // 100%. Day 7's 3600 s falls in the next period and is not counted.
        studied(0, 5400);
        studied(6, 1800);   // the period's last day
        studied(7, 3600);   // the first day of the next period
        MainActivity main = goalsPage();
        // The goal line shows remaining hours, which is 0 here because the 2 hours are already
        // met.
        assertEquals(Collections.singletonList("All subjects: 0 hours"), goalRows(main));
        openRow(main, "All subjects: 0 hours");
        MainPeriodicGoalsShow show = next(main, MainPeriodicGoalsShow.class);

        assertEquals(day(today) + " - " + day(DateUtils.addDays(today, 6)), text(show, R.id.goals_periodic_show_period));
        assertEquals("100%", text(show, R.id.goals_periodic_show_percentage));
        assertEquals("2 hours and 0 minutes", text(show, R.id.goals_periodic_show_completed));
        List<String> days = texts(show.findViewById(R.id.goals_periodic_show_days));
        // Each of the 7 days gives two texts, its date and its study time, 14 in all.
        assertEquals(14, days.size());
        assertEquals(DateUtils.formatWeekdayDayMonth(today), days.get(0));
        assertEquals("01h 30m", days.get(1));
        assertEquals(DateUtils.formatWeekdayDayMonth(DateUtils.addDays(today, 6)), days.get(12));
        assertEquals("00h 30m", days.get(13));

        clickMenu(show, R.id.action_edit);
        MainGoalsAddPeriodicGoal edit = next(show, MainGoalsAddPeriodicGoal.class);
        assertEquals("2 hours", text(edit, R.id.goals_add_goal_periodic_select_goal));
        type(edit, R.id.goals_add_goal_periodic_select_goal, "4");
        clickMenu(edit, R.id.action_save);
        returnResult(edit, show);
        // Raising the goal to 4 hours turns 2 studied hours into 50%, with 2 hours still left.
        assertEquals("50%", text(show, R.id.goals_periodic_show_percentage));
        assertEquals("Remaining: 2 hours", text(show, R.id.goals_periodic_show_remaining));
    }

    @Test
    public void archivedGoalsListTheirHistoryPeriodByPeriod() {
        // A 1-hour, 7-day Maths goal that started 9 days ago, so its second period runs from day
        // -2 to day 4.
        store(new GoalModel(subjectId("Maths"), DateUtils.addDays(today, -9), 1, 7));
        studiedBefore("Maths", -9, 3600);
        studiedBefore("Maths", -2, 1800);
        MainActivity main = goalsPage();
        openRow(main, "Maths: 1 hours");
        MainPeriodicGoalsShow show = next(main, MainPeriodicGoalsShow.class);
        clickMenu(show, R.id.action_edit);
        MainGoalsAddPeriodicGoal edit = next(show, MainGoalsAddPeriodicGoal.class);
        // Archiving needs a confirmation, and the show screen then finishes.
        edit.findViewById(R.id.goals_periodic_archive_objective).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(edit, show);
        assertTrue(show.isFinishing());

        clickMenu(main, R.id.action_goals_archived);
        MainGoalsArchived archived = next(main, MainGoalsArchived.class);
        // The archived entry spans from the goal's start to today, the day it was archived.
        String span = day(DateUtils.addDays(today, -9)) + " - " + day(today);
        assertEquals(Arrays.asList("Maths", span), texts(archived.findViewById(R.id.goals_archived_recycler_view)));
        ((androidx.recyclerview.widget.RecyclerView) archived.findViewById(R.id.goals_archived_recycler_view)).getChildAt(0).performClick();
        MainGoalsArchivedShow history = next(archived, MainGoalsArchivedShow.class);

        assertEquals("1 hours / 7 days", text(history, R.id.goals_archived_show_goal));
        List<String> periods = texts(history.findViewById(R.id.goals_archived_show_recycler_view));
        // The first period (days -9 to -3) holds 3600 s, which is 100% of 1 hour. The second is
        // cut off at today and holds 1800 s, which is 50%.
        assertTrue(periods.containsAll(Arrays.asList(
                day(DateUtils.addDays(today, -9)) + " - " + day(DateUtils.addDays(today, -3)), "100.0%", "01h 00m",
                day(DateUtils.addDays(today, -2)) + " - " + day(today), "50.0%", "00h 30m")));
        // Three texts for each of the two periods: the span, the share and the time.
        assertEquals(6, periods.size());
    }

    @Test
    public void periodicGoalHoursAreRequiredAndKeptBetweenOneAnd999() {
        MainActivity main = goalsPage();
        main.findViewById(R.id.fab).performClick();
        pick(1);
        MainGoalsAddPeriodicGoal add = next(main, MainGoalsAddPeriodicGoal.class);
        // Typing 0 is raised to the least value, 1 hour.
        type(add, R.id.goals_add_goal_periodic_select_goal, "0");
        assertEquals("1 hour", text(add, R.id.goals_add_goal_periodic_select_goal));
        // Typing 1500 is cut down to the most allowed, 999 hours.
        type(add, R.id.goals_add_goal_periodic_select_goal, "1500");
        assertEquals("999 hours", text(add, R.id.goals_add_goal_periodic_select_goal));

        add.findViewById(R.id.goals_add_goal_periodic_select_subject).performClick();
        pick(0);
        // An empty hours field is rejected on add. The screen stays open and nothing is stored.
        type(add, R.id.goals_add_goal_periodic_select_goal, "");
        clickMenu(add, R.id.action_add);
        assertTrue(dialogTexts().contains(add.getString(R.string.error_general_fields_empty)));
        assertFalse(add.isFinishing());
        assertEquals(0, realm.where(GoalModel.class).count());
    }

    @Test
    public void anObjectiveGoalScreenOpenedWithoutAGoalCloses() {
        // Started with an empty intent, the objective goal screen finishes straight away.
        assertTrue(Robolectric.buildActivity(MainObjectiveGoalsShow.class, new Intent()).setup().get().isFinishing());
    }
}

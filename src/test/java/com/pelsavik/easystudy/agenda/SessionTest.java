/*
 * Drives a session's details screen as a user would and checks both what is shown and what lands
 * in the Realm store. It opens today's session from the agenda and adds and ticks an activity. It
 * edits the date, study time and activity list, and deletes the session. Deletion has two
 * outcomes: while the session's chronometer runs it is refused, otherwise later sessions are
 * renumbered. Child screens are opened with openForResult and closed with returnResult, so the
 * parent screen refreshes as it would after a real result.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

/** A session's details, editing and deleting it. */
public class SessionTest extends AgendaTestCase {

    /**
     * Set by openTodaysSession, so a test can read the agenda again after the details screen
     * returns.
     */
    private MainActivity main;

    /** Today's session, opened from the agenda. */
    private Opened<MainAgendaSession> openTodaysSession() {
        main = openMainScreen();
        // Row 0 is today's first session. Clicking it starts the details screen for a result,
        // which openForResult then builds.
        row(main, R.id.fragment_agenda_recycler_view, 0).performClick();
        return openForResult(main, MainAgendaSession.class);
    }

    private static long mathsSessions() {
        // "subject.name" is a Realm link query through the session's subject, so this counts Maths
        // sessions across the whole plan.
        return realm().where(StudySessionModel.class).equalTo("subject.name", "Maths").count();
    }

    @Test
    public void detailsShowTheSessionAndItsActivitiesWhichCanBeAddedAndTicked() {
        createPlan();
        Opened<MainAgendaSession> details = openTodaysSession();

        String shown = shownText(details.screen);
        // The expected header is the subject, then today's date in the locale's FULL format, then
        // "Session 1 of N", where N is the Maths total counted from the store.
        assertTrue(shown, shown.contains("Maths\n" + java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(DateUtils.getToday())
                + "\nSession 1 of " + mathsSessions() + "\n"));

        details.screen.findViewById(R.id.agenda_session_add_activity).performClick();
        // The add-activity screen is built from the intent the details screen started. Its save is
        // followed by returnResult, so the details list reloads.
        Opened<ActivitiesAdd> add = openForResult(details.screen, ActivitiesAdd.class);
        ((EditText) add.screen.findViewById(R.id.past_activities_edit_name)).setText("Exercises 1-10");
        ((EditText) add.screen.findViewById(R.id.past_activities_topic)).setText("Fractions");
        shadowOf(add.screen).clickMenuItem(R.id.action_save);
        idle();
        add.returnResult();

        // The new activity's row shows its name, then its topic.
        assertTrue(shownText(details.screen).contains("Exercises 1-10\nFractions\n"));
        ((CheckBox) row(details.screen, R.id.agenda_session_recycler_view, 0)
                .findViewById(R.id.activities_session_item_checkbox)).performClick();
        // Reading from the store shows that ticking the checkbox is saved at once, without a
        // separate save step.
        ActivityModel activity = sessionOn(0).getActivities().get(0);
        assertTrue(activity.isDone());
        assertEquals("Fractions", activity.getSubjectTopic().getName());

        details.screen.finish();
        // Returning the result of the finished details screen makes the agenda row recount
        // done/total activities, here 1 of 1.
        details.returnResult();
        assertTrue(shownText(row(main, R.id.fragment_agenda_recycler_view, 0)).contains(string(R.string.title_subject_activities) + " 1/1"));
    }

    @Test
    public void anEditedSessionKeepsItsNewDateTimeAndActivities() {
        createPlan();
        StudySessionModel today = sessionOn(0);
        // The two activities are stored before the screen opens, so the edit form lists them in
        // the order Read, Write.
        realm().executeTransaction(r -> {
            today.getActivities().add(new ActivityModel("Read", today.getDate(), today));
            today.getActivities().add(new ActivityModel("Write", today.getDate(), today));
        });
        Opened<MainAgendaSession> details = openTodaysSession();
        shadowOf(details.screen).clickMenuItem(R.id.action_edit);
        idle();
        // The edit menu switches the same activity into its form, so the details and the form are
        // one instance.
        MainAgendaSession edit = details.screen;

        // Moved to three days later, with the picker that opens on the session's day.
        Date later = DateUtils.addDays(DateUtils.getToday(), 3);
        Calendar day = DateUtils.toCalendar(later);
        edit.findViewById(R.id.agenda_session_edit_date).performClick();
        // DatePicker months are 0-based like Calendar.MONTH, so the fields compare directly. The
        // picker must open on today because the session is today's.
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar now = DateUtils.toCalendar(DateUtils.getToday());
        assertEquals(now.get(Calendar.YEAR), picker.getDatePicker().getYear());
        assertEquals(now.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        assertEquals(now.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        // 1 h 30 min studied.
        edit.findViewById(R.id.agenda_session_edit_time).performClick();
        // The time field is cleared first, then fed one digit at a time. "0130" is read as 01 h 30
        // min.
        EditText time = latestDialog().findViewById(R.id.edit_chronometer_short_edit);
        time.setText("");
        for (char digit : "0130".toCharArray()) time.append(String.valueOf(digit));
        press(DialogInterface.BUTTON_POSITIVE);
        // "Read" renamed, "Write" removed, "Summarise" added.
        ((EditText) row(edit, R.id.agenda_session_edit_recycler_view, 0)
                .findViewById(R.id.activities_session_item_name)).setText("Read chapter 2");
        // Row 1 is "Write", and its clear button removes it from the form.
        row(edit, R.id.agenda_session_edit_recycler_view, 1).findViewById(R.id.activities_session_item_clear).performClick();
        // The add button is clicked once before the name is typed and once after, and only then is
        // "Summarise" added.
        edit.findViewById(R.id.agenda_session_edit_add_activity).performClick();
        ((EditText) edit.findViewById(R.id.agenda_session_edit_activity_name)).setText("Summarise");
        edit.findViewById(R.id.agenda_session_edit_add_activity).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        idle();

        StudySessionModel saved = session(today.getId());
        assertEquals(later, saved.getDate());
        // 1 h 30 min is stored in seconds: 90 * 60 = 5400.
        assertEquals(90 * 60, saved.getStudyTime());
        assertEquals(2, saved.getActivities().size());
        // Every remaining activity moves to the session's new date together with the session.
        for (ActivityModel activity : saved.getActivities()) assertEquals(later, activity.getDate());
        assertEquals("Read chapter 2", saved.getActivities().get(0).getName());
        assertEquals("Summarise", saved.getActivities().get(1).getName());
        // The removed activity is deleted from the store, not only unlinked from the session.
        assertEquals(0, realm().where(ActivityModel.class).equalTo("name", "Write").count());
        // Back on the details.
        assertTrue(shownText(edit).contains("01h 30m 00s\n"));
    }

    @Test
    public void deletingASessionRenumbersTheLaterOnesAndLowersTheTotal() {
        createPlan();
        long total = mathsSessions();
        // The assertions below need sessionOn(2) to be the next Maths session after today's, so it
        // is numbered 2 before the delete.
        String nextId = sessionOn(2).getId();
        Opened<MainAgendaSession> details = openTodaysSession();
        String deletedId = details.screen.getSession().getId();

        shadowOf(details.screen).clickMenuItem(R.id.action_edit);
        idle();
        details.screen.findViewById(R.id.agenda_session_delete).performClick();
        // The delete asks for confirmation, and the positive button confirms it.
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(details.screen.isFinishing());
        assertNull(session(deletedId));
        // The next session moves from number 2 to 1 once the first one is gone.
        assertEquals(1, session(nextId).getSessionNumber());
        assertEquals(total - 1, mathsSessions());
        // The next Maths session is now "1 of" the one fewer sessions.
        details.returnResult();
        // A fresh details screen, started by the same "id" extra the agenda uses, shows the
        // renumbered header.
        MainAgendaSession next = Robolectric.buildActivity(MainAgendaSession.class,
                new Intent().putExtra("id", nextId)).setup().visible().get();
        assertTrue(shownText(next).contains("Session 1 of " + (total - 1) + "\n"));
    }

    /** The seconds of the countdown that the details show, as "00h 59m 58s". */
    private static long countdown(Opened<MainAgendaSession> details) {
        // The text "00h 59m 58s" loses its h, m and s letters and splits on spaces into "00",
        // "59", "58".
        String[] hms = ((TextView) details.screen.findViewById(R.id.agenda_session_chronometer_time))
                .getText().toString().replaceAll("[hms]", "").split(" ");
        // Example: 0*3600 + 59*60 + 58 = 3598 seconds.
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    @Test
    public void aSessionWhoseChronometerRunsIsNotDeleted() throws InterruptedException {
        createPlan();
        Opened<MainAgendaSession> details = openTodaysSession();
        // The chronometer is started from the details screen and left running when the user goes
        // back.
        details.screen.findViewById(R.id.agenda_session_chronometer).performClick();
        Opened<MainChronometer> chronometer = openForResult(details.screen, MainChronometer.class);
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        chronometer.screen.onBackPressed();
        chronometer.returnResult();

        shadowOf(details.screen).clickMenuItem(R.id.action_edit);
        idle();
        details.screen.findViewById(R.id.agenda_session_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // The refusal shows as a toast, and the screen neither finishes nor deletes the session.
        assertEquals(string(R.string.session_delete_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(details.screen.isFinishing());
        assertNotNull(session(details.screen.getSession().getId()));

        // Back from the form, the details count down one second a second (two timers would
        // count four or more in 2.5 s).
        details.screen.onBackPressed();
        idle();
        long before = countdown(details);
        // A 2.5 s wall-clock sleep can span two or three one-second ticks. So 1 to 3 seconds fits
        // a single timer, while two timers would count at least 4.
        Thread.sleep(2500);
        idle();
        long counted = before - countdown(details);
        assertTrue(counted + " seconds counted in 2.5 s", counted >= 1 && counted <= 3);
    }
}

/*
 * Drives the study chronometer end to end under Robolectric, from today's Maths session opened on
 * the agenda to the finish screen and back. Each screen is taken from the intent its parent
 * started, and its result is handed back with returnResult, innermost first, before the parent is
 * checked. The chronometer's alarm is read from the shadow AlarmManager, and time spent away is
 * faked by moving the "lastTime" value in the "chronometer" preferences back. Some tests build the
 * chronometer or finish screen directly from an intent with "sessionId", leaving main and details
 * unset.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometerFinished;
import com.pelsavik.easystudy.navigation.main.review.MainReviewAdd;
import com.pelsavik.easystudy.notifications.StudyChronometerAlarmNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/** The chronometer, its alarm and its finish screen. */
public class ChronometerTest extends AgendaTestCase {

    /**
     * The main screen of the current test; set only by openChronometer.
     */
    private MainActivity main;
    /**
     * Today's session screen, opened for a result from main; tests read the session and its
     * subject from it.
     */
    private Opened<MainAgendaSession> details;

    /** Today's session opened from the agenda, and its chronometer opened from there. */
    private Opened<MainChronometer> openChronometer() {
        // The plan must exist before the launcher is built so that it opens the main screen; each
        // later screen is taken from the intent the click before it sent, so click and open have
        // to alternate in this order.
        createPlan();
        main = openMainScreen();
        row(main, R.id.fragment_agenda_recycler_view, 0).performClick();
        details = openForResult(main, MainAgendaSession.class);
        details.screen.findViewById(R.id.agenda_session_chronometer).performClick();
        return openForResult(details.screen, MainChronometer.class);
    }

    /** Seconds from now to the chronometer's alarm. */
    private static long secondsToAlarm() {
        // Exactly one chronometer alarm must be pending; a paused or finished chronometer leaves
        // none.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(StudyChronometerAlarmNotification.class);
        assertEquals(1, alarms.size());
        // Adding 500 ms rounds to the nearest second: 2,699,600 ms left gives (2,699,600 + 500) /
        // 1000 = 2700 s.
        return (alarms.get(0).triggerAtTime - System.currentTimeMillis() + 500) / 1000;
    }

    /**
     * Moving the stored time back by the minutes makes the chronometer count them as passed: 25
     * minutes subtracts 1,500,000 ms.
     */
    private static void leaveForMinutes(int minutes) {
        SharedPreferences state = app().getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        state.edit().putLong("lastTime", state.getLong("lastTime", 0) - minutes * 60_000L).apply();
    }

    /**
     * Times 45 minutes, pauses and resumes, leaves for 25 minutes, finishes, then corrects the
     * time on the finish screen and checks that the agenda shows it.
     */
    @Test
    public void theChronometerTimesTheSessionAndTheFinishScreenShowsTheTime() {
        Opened<MainChronometer> chronometer = openChronometer();
        String sessionId = details.screen.getSession().getId();
        TimePicker picker = chronometer.screen.findViewById(R.id.chronometer_time_picker);
        picker.setHour(0);
        picker.setMinute(45);

        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        assertEquals("00h 45m 00s", ((TextView) chronometer.screen.findViewById(R.id.chronometer_time_text)).getText().toString());
        assertEquals(45 * 60, secondsToAlarm(), 2);
        // The pause button toggles: the first click cancels the alarm, the second sets it again
        // for the full remaining time.
        chronometer.screen.findViewById(R.id.chronometer_pause_btn).performClick();
        assertEquals(0, alarmsFor(StudyChronometerAlarmNotification.class).size());
        chronometer.screen.findViewById(R.id.chronometer_pause_btn).performClick();
        assertEquals(45 * 60, secondsToAlarm(), 2);

        // Back to the agenda, which now offers the running chronometer, and 25 minutes later to it.
        chronometer.screen.onBackPressed();
        // Results go back innermost first, so the main screen learns of the running chronometer
        // last and can offer it in its menu.
        chronometer.returnResult();
        details.screen.onBackPressed();
        details.returnResult();
        assertTrue(session(sessionId).hasChronometer());
        // With 25 of 45 minutes gone, the alarm is checked to be 45 − 25 = 20 minutes away, within
        // 2 seconds.
        leaveForMinutes(25);
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_agenda_chronometer));
        shadowOf(main).clickMenuItem(R.id.action_agenda_chronometer);
        Opened<MainChronometer> again = openForResult(main, MainChronometer.class);
        assertEquals(20 * 60, secondsToAlarm(), 2);
        // A second click on start while running ends the timing and opens the finish screen.
        again.screen.findViewById(R.id.chronometer_start_btn).performClick();

        Opened<MainChronometerFinished> finished = openForResult(again.screen, MainChronometerFinished.class);
        // 25 minutes and the few seconds the test itself took.
        long studied = session(sessionId).getStudyTime();
        // The 30-second tolerance around 1530 accepts anything from 1500 to 1560 seconds.
        assertEquals(25 * 60 + 30, studied, 30);
        String shown = shownText(finished.screen);
        // The expected line is built from the stored time, so 1503 seconds must show as "00h 25m
        // 03s".
        assertTrue(shown, shown.contains(String.format(Locale.getDefault(), "You studied Maths for\n00h %02dm %02ds\n",
                studied / 60, studied % 60)));
        // Finishing also cancels the pending alarm.
        assertEquals(0, alarmsFor(StudyChronometerAlarmNotification.class).size());

        // The time studied is corrected to 30 minutes, and so is the day's total.
        finished.screen.findViewById(R.id.chronometer_finished_time).performClick();
        // Digits are typed one by one so the input mask formats as it goes: "0030" shows as "00h
        // 30m ".
        EditText time = latestDialog().findViewById(R.id.edit_chronometer_edit);
        time.setText("");
        for (char digit : "0030".toCharArray()) time.append(String.valueOf(digit));
        // A backspace takes the separator with the digit before it; the mask goes on after it.
        time.getText().delete(time.length() - 1, time.length());
        assertEquals("00h 3", time.getText().toString());
        time.append("0");
        assertEquals("00h 30m ", time.getText().toString());
        // The last two digits fill the seconds, so OK saves 00h 30m 00s, that is 1800 seconds.
        for (char digit : "00".toCharArray()) time.append(String.valueOf(digit));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30 * 60, session(sessionId).getStudyTime());
        // The day's total follows the correction because this is the only session studied today.
        assertEquals("00h 30m 00s", ((TextView) finished.screen.findViewById(R.id.chronometer_finished_total_time)).getText().toString());

        finished.screen.onBackPressed();
        finished.returnResult();
        // Once the finish screen returns, the chronometer screen closes itself.
        assertTrue(again.screen.isFinishing());
        again.returnResult();
        // The agenda's first row, today's session, shows the corrected time after the results
        // reach the main screen.
        assertTrue(shownText(row(main, R.id.fragment_agenda_recycler_view, 0)).contains("00h 30m"));
    }

    @Test
    public void atZeroTheAlarmTellsTheUserAndOpensTheChronometer() {
        Opened<MainChronometer> chronometer = openChronometer();
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        Intent alarm = alarmIntent(alarmsFor(StudyChronometerAlarmNotification.class).get(0));

        new StudyChronometerAlarmNotification().onReceive(app(), alarm);

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(string(R.string.chronometer_notification_time_is_up), shadowOf(notification).getContentText().toString());
        // The notification opens a stack of screens; the last intent is the one shown on top, the
        // chronometer of this session.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainChronometer.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(details.screen.getSession().getId(), opens[opens.length - 1].getStringExtra("sessionId"));
    }

    @Test
    public void schedulingReviewsFromTheFinishScreenNeedsAccess() {
        Opened<MainChronometer> chronometer = openChronometer();
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        Opened<MainChronometerFinished> finished = openForResult(chronometer.screen, MainChronometerFinished.class);

        finished.screen.findViewById(R.id.chronometer_finished_schedule).performClick();
        // Unpaid, it opens the paywall; paid there, it opens the review scheduling of the subject.
        payThroughPaywall(finished.screen);
        finished.screen.findViewById(R.id.chronometer_finished_schedule).performClick();
        Intent next = shadowOf(finished.screen).getNextStartedActivity();
        assertEquals(MainReviewAdd.class.getName(), next.getComponent().getClassName());
        // The review screen receives the session's subject id as "id".
        assertEquals(details.screen.getSession().getSubjectId(), next.getStringExtra("id"));
    }

    @Test
    public void aSessionOffersTheChronometerThatRunsForAnotherOne() {
        Opened<MainChronometer> chronometer = openChronometer();
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        chronometer.screen.onBackPressed();
        chronometer.returnResult();
        MainAgendaSession tomorrow = Robolectric.buildActivity(MainAgendaSession.class,
                new Intent().putExtra("id", sessionOn(1).getId())).setup().visible().get();

        tomorrow.findViewById(R.id.agenda_session_chronometer).performClick();
        // Tomorrow's session asks before using the chronometer that already runs; confirming opens
        // that one, still showing Maths.
        assertTrue(shownText(latestDialog().getWindow().getDecorView()).contains(string(R.string.alert_dialog_chronometer_message)));
        press(DialogInterface.BUTTON_POSITIVE);

        Opened<MainChronometer> running = openForResult(tomorrow, MainChronometer.class);
        assertTrue(shownText(running.screen).contains("\nMaths, "));
    }

    @Test
    public void aChronometerWhoseSessionIsGoneCanBeRemoved() {
        Opened<MainChronometer> chronometer = openChronometer();
        chronometer.screen.findViewById(R.id.chronometer_start_btn).performClick();
        chronometer.screen.onBackPressed();
        chronometer.returnResult();
        details.screen.onBackPressed();
        details.returnResult();
        realm().executeTransaction(r -> sessionOn(0).deleteFromRealm());

        shadowOf(main).clickMenuItem(R.id.action_agenda_chronometer);
        Opened<MainChronometer> orphan = openForResult(main, MainChronometer.class);
        assertTrue(shownText(latestDialog().getWindow().getDecorView()).contains(string(R.string.chronometer_alert_something_wrong)));
        // Back does not leave the screen open without a session.
        latestDialog().onBackPressed();
        assertTrue(latestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(string(R.string.chronometer_no_longer_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(orphan.screen.isFinishing());
        // Removing the chronometer clears every value in its preferences.
        assertTrue(app().getSharedPreferences("chronometer", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aChronometerLeftBehindStopsTicking() throws Exception {
        createPlan();
        ActivityController<MainChronometer> chronometer = Robolectric.buildActivity(MainChronometer.class,
                new Intent().putExtra("sessionId", sessionOn(0).getId())).setup();
        chronometer.get().findViewById(R.id.chronometer_start_btn).performClick();
        TextView time = chronometer.get().findViewById(R.id.chronometer_time_text);
        chronometer.pause().stop().destroy();
        String shown = time.getText().toString();

        // Waiting over a second of real time gives any per-second update a chance to run; the text
        // must not change.
        Thread.sleep(1500);
        idle();
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void theFinishScreenOfASessionThatIsGoneShowsTodaysTotal() {
        createPlan();
        String gone = sessionOn(0).getId();
        realm().executeTransaction(r -> sessionOn(0).deleteFromRealm());
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("sessionId", gone).putExtra("time", 60L)}) {
            MainChronometerFinished finished = Robolectric.buildActivity(MainChronometerFinished.class, intent).setup().get();
            // With nothing studied today the total is zero in both cases; the 60 seconds of the
            // intent are not counted.
            assertEquals("00h 00m 00s", ((TextView) finished.findViewById(R.id.chronometer_finished_total_time)).getText().toString());
        }
    }
}

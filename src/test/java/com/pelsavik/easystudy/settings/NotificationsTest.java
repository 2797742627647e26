/*
 * Robolectric tests of the daily plan and daily summary notifications, driven through the
 * notifications screen that opens from the settings page. Each test checks the user's choice in
 * three places: the preferences, the stored UserSettings and the alarms held by the shadow alarm
 * manager. The first test then fires those alarms' pending intents and reads the posted
 * notifications back through the shadow notification manager. The helpers alarms, at,
 * nextOccurrence and shownTexts turn that shadow state into dates and strings that plain
 * assertions can compare.
 */
package com.pelsavik.easystudy.settings;

import static com.pelsavik.easystudy.settings.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsNotifications;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

/** The daily plan and daily summary notifications. */
public class NotificationsTest extends AppTestCase {

    /**
     * The two system services below come from this application context, so their shadows hold the
     * alarms and notifications the app registers through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void makePlan() {
        // One subject on each weekday, cycling between Maths and History, so today has one regular
        // session whose subject the first test reads.
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
    }

    /** The scheduled alarms by the receiver they start. */
    private Map<String, ScheduledAlarm> alarms() {
        // Keys are the short class name of each alarm's receiver, e.g.
        // ".notifications.DailyPlanReceiver"; a second alarm for the same receiver would replace
        // the first in the map.
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // getShortClassName gives the name relative to the package, hence the leading dot in
            // the keys the tests look up.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName(), alarm);
        }
        return alarms;
    }

    /**
     * Day 0 is today and 1 is tomorrow; only the hour and minute are set, and the remaining fields
     * stay as getToday left them, because the tests compare these times exactly with the alarms'
     * trigger times.
     */
    private static Date at(int day, int hour, int minute) {
        Calendar calendar = DateUtils.toCalendar(DateUtils.addDays(DateUtils.getToday(), day));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    private static Date nextOccurrence(int hour, int minute) {
        Date time = at(0, hour, minute);
        // A time that has already passed today moves to tomorrow: at 21:00 nextOccurrence(7, 30)
        // gives tomorrow 07:30, while at 06:00 it gives today 07:30.
        return time.before(new Date()) ? at(1, hour, minute) : time;
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a notification without text into "null" instead of failing, so a
        // missing text shows up as a mismatch.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private MainSettingsNotifications openScreen() {
        android.app.Activity main = settingsPage();
        // The helper next takes the settings activity and the expected class and returns the
        // screen this click started.
        main.findViewById(R.id.settings_category_notifications).performClick();
        return next(main, MainSettingsNotifications.class);
    }

    @Test
    public void atTheirTimesTheNotificationsShowTheDaysSubjectsAndSummaryAndOpenTheApp() throws Exception {
        MainSettingsNotifications screen = openScreen();
        // These are the defaults before any change: notifications on, plan at 10:00, summary at
        // 20:00.
        assertTrue(((SwitchCompat) screen.findViewById(R.id.notifications_switch)).isChecked());
        assertEquals("10:00", text(screen, R.id.notifications_plan_time));
        assertEquals("20:00", text(screen, R.id.notifications_summary_time));

        // The plan row opens a time picker; setting 07:30 and pressing the positive button
        // confirms it as a user would.
        screen.findViewById(R.id.notifications_plan_layout).performClick();
        ((TimePickerDialog) dialog()).updateTime(7, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("07:30", text(screen, R.id.notifications_plan_time));
        // The new time must reach the preferences, the stored settings and the alarm.
        assertEquals("07:30", PreferencesHelper.getPlanTime(screen));
        assertEquals("07:30", Realm.getDefaultInstance().where(UserSettings.class).findFirst().getDailyPlanTime());
        // Depending on the clock, this is today or tomorrow at 07:30, as nextOccurrence works it
        // out.
        assertEquals(nextOccurrence(7, 30).getTime(), alarms().get(".notifications.DailyPlanReceiver").triggerAtTime);

        // 5400 seconds is 1 hour (3600 s) plus 1800 s, i.e. 30 minutes, which the summary should
        // print as 01h 30m.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(StudySessionModel.class)
                .equalTo("date", DateUtils.getToday()).findFirst().setStudyTime(5400));
        String todays = Realm.getDefaultInstance().where(StudySessionModel.class)
                .equalTo("date", DateUtils.getToday()).findFirst().getSubject().getName();
        // Sending each pending intent fires both receivers now, as the alarm manager would at
        // their times; idle then lets the queued broadcasts run.
        for (ScheduledAlarm alarm : alarms().values()) {
            alarm.operation.send();
        }
        idle();

        List<String> shown = shownTexts();
        // Sorting makes the check independent of posting order; "Today you..." sorts first because
        // a space comes before an apostrophe.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Today you studied 01h 30m. Well done!", "Today's subjects: " + todays + "."), shown);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // Tapping either notification must open PreIntroActivity.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(PreIntroActivity.class.getName(), tap.getComponent().getClassName());
        }
        // Each receiver re-arms itself for the next day.
        assertEquals(at(1, 7, 30).getTime(), alarms().get(".notifications.DailyPlanReceiver").triggerAtTime);
        // at(1, …) is used here rather than nextOccurrence: once the receivers have fired, the
        // next alarm is tomorrow whatever the current time.
        assertEquals(at(1, 20, 0).getTime(), alarms().get(".notifications.DailySummaryReceiver").triggerAtTime);
    }

    @Test
    public void switchedOffBothAlarmsAreCancelledAndNothingIsPosted() {
        MainSettingsNotifications screen = openScreen();
        SwitchCompat notifications = screen.findViewById(R.id.notifications_switch);
        // Switching off must cancel both alarms, store the off state in both places and disable
        // the time rows.
        notifications.setChecked(false);

        assertEquals(Collections.emptyMap(), alarms());
        assertFalse(PreferencesHelper.areNotificationsOn(screen));
        assertFalse(Realm.getDefaultInstance().where(UserSettings.class).findFirst().hasNotificationsOn());
        assertFalse(screen.findViewById(R.id.notifications_plan_layout).isEnabled());
        // These broadcasts go straight to the receivers, as a late alarm would, and with
        // notifications off they must post nothing.
        context.sendBroadcast(new Intent(context, DailyPlanReceiver.class));
        context.sendBroadcast(new Intent(context, DailySummaryReceiver.class));
        idle();
        assertEquals(Collections.emptyList(), shownTexts());

        notifications.setChecked(true);
        // Switched back on, both alarms return; the summary alarm is at the next 20:00.
        assertEquals(2, alarms().size());
        assertEquals(nextOccurrence(20, 0).getTime(), alarms().get(".notifications.DailySummaryReceiver").triggerAtTime);
    }
}

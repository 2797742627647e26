/*
 * Checks that a reboot puts back the alarms the app depends on. A plan is created and backups are
 * set to weekly. Tomorrow's session gets an activity with a 9:15 alert. The test then cancels
 * every scheduled alarm in the shadow alarm manager and broadcasts ACTION_BOOT_COMPLETED. It
 * expects the plan, summary, backup and activity alarms to exist again, one of each.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.notifications.ActivitiesAlarmNotification;
import com.pelsavik.easystudy.notifications.BackupReceiver;
import com.pelsavik.easystudy.notifications.BootReceiver;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** After a reboot the alarms are set again. */
public class RebootTest extends AgendaTestCase {

    @Test
    public void afterARebootTheDailyBackupAndActivityAlarmsAreSetAgain() {
        createPlan();
        // A weekly backup, and tomorrow's session with an activity to be reminded of at 9:15.
        PreferencesHelper.setBackupFrequency(app(), 0);
        // sessionOn(1) is the session one day after today, which the activity below is attached
        // to.
        StudySessionModel tomorrow = sessionOn(1);
        // The alert starts from the current moment, so its seconds and milliseconds are whatever
        // the clock holds. The assertion on the trigger time therefore also shows that only the
        // hour and minute of the alert are used.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 15);
        // The activity is linked to the session inside a Realm transaction, so the boot receiver
        // reads it from the store when it reschedules.
        realm().executeTransaction(r -> {
            ActivityModel activity = new ActivityModel("Flash cards", tomorrow.getDate(), tomorrow);
            activity.setAlertTime(at);
            tomorrow.getActivities().add(activity);
        });

        // Setting the alarms leaves the boot receiver enabled, so the system calls it on boot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class)));

        // The reboot drops every alarm, then the system tells the app it has started.
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling each scheduled alarm through its PendingIntent leaves the alarm manager as
        // empty as it would be after a real restart.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        // Nothing is rescheduled by hand after this, so every alarm checked below must come from
        // the boot broadcast.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle() runs the receiver work posted on the main looper before the alarms are inspected.
        idle();

        // Counts of exactly one also show that the boot path does not add a second alarm for the
        // same receiver.
        assertEquals(1, alarmsFor(DailyPlanReceiver.class).size());
        assertEquals(1, alarmsFor(DailySummaryReceiver.class).size());
        assertEquals(1, alarmsFor(BackupReceiver.class).size());
        assertEquals(1, alarmsFor(ActivitiesAlarmNotification.class).size());
        ShadowAlarmManager.ScheduledAlarm reminder = alarmsFor(ActivitiesAlarmNotification.class).get(0);
        // The expected time is the start of tomorrow plus (9*60 + 15) minutes, which is 555 min *
        // 60,000 ms = 33,300,000 ms. The day comes from the session's date and the time of day
        // from the alert.
        assertEquals(DateUtils.addDays(DateUtils.getToday(), 1).getTime() + (9 * 60 + 15) * 60_000L, reminder.triggerAtTime);
        // The reminder's intent carries the session's id under "id", not the activity's.
        assertEquals(tomorrow.getId(), alarmIntent(reminder).getStringExtra("id"));
    }
}

/*
 * Restores the app's alarms after the device boots, since AlarmManager drops alarms on reboot.
 * rescheduleAllAlarms runs on BOOT_COMPLETED and is also public. It sets the daily plan and
 * summary alarms, a backup check shortly after boot, and one alarm per pending activity. Each
 * PendingIntent uses the same target class and request code as its own receiver, so that
 * receiver's later cancel and reschedule calls match these alarms.
 */
package com.pelsavik.easystudy.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.models.realm.ActivityModel;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver
{
    private static void rescheduleActivityAlarms(Context context, AlarmManager alarmManager)
    {
        Realm mRealm = Realm.getDefaultInstance();
        try
        {
            final Date todayDate = DateUtils.getToday();
            // Only activities dated today or later, with the alert on and not done, get an alarm.
            // AlarmManager delivers an alert time that has already passed straight away.
            RealmResults<ActivityModel> activities = mRealm.where(ActivityModel.class)
                    .greaterThanOrEqualTo("date", todayDate)
                    .equalTo("alert", true).equalTo("done", false).findAll();
            for (final ActivityModel model : activities)
            {
                // This is built exactly like ActivitiesAlarmNotification.scheduleAlarm, with the
                // same extras and the alarm id as request code, so its cancelAlarm still finds
                // these alarms.
                final Intent intent = new Intent(context, ActivitiesAlarmNotification.class);
                // Create data bundle to send activity's id and session's id
                final Bundle bundle = new Bundle();
                bundle.putString("alert_id", model.getId());
                bundle.putString("id", model.getSessionId());
                intent.putExtras(bundle);
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        model.getAlarmId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(model.getAlertTime());

                if(alarmManager != null)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                pendingIntent);
                    }
                    else
                    {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), pendingIntent);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends the loop, so the remaining activities get no alarm, but the
            // finally block still closes Realm.
            e.printStackTrace();
        }
        finally
        {
            mRealm.close();
        }
    }

    public static void rescheduleAllAlarms(Context context)
    {
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduleDailyAlarms(context, mAlarmManager);
        scheduleBackupAlarm(context, mAlarmManager);
        rescheduleActivityAlarms(context, mAlarmManager);
    }

    private static void scheduleBackupAlarm(Context context, AlarmManager mAlarmManager)
    {
        // Get backup frequency
        final int frequency = PreferencesHelper.getBackupFrequency(context);
        final Intent backupIntent = new Intent(context, BackupReceiver.class);
        // Any frequency other than -1 gets a backup alarm one minute after boot (60 * 1000 ms)
        // rather than at the usual 2:00 slot. BackupReceiver.onReceive then checks the settings
        // and the network.
        if(frequency != -1)
        {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + 60 * 1000);

            // BackupReceiver uses request code 321 too, so this replaces any backup alarm it set.
            final PendingIntent pendingBackupIntent = PendingIntent.getBroadcast(context, 321,
                    backupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        pendingBackupIntent);
            }
            else
            {
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pendingBackupIntent);
            }
        }
    }

    private static void scheduleDailyAlarms(Context context, AlarmManager mAlarmManager)
    {

        // Create sending cast to both alarms.
        PendingIntent dailySummarySender = PendingIntent.getBroadcast(context,
                100, new Intent(context, DailySummaryReceiver.class), 0);

        // Request codes 100 and 200 match DailySummaryReceiver and DailyPlanReceiver, which
        // reschedule themselves with the same codes each day.
        PendingIntent dailyPlanSender = PendingIntent.getBroadcast(context,
                200, new Intent(context, DailyPlanReceiver.class), 0);

        // Create calendars to both alarms
        final Calendar calendarPlan = Calendar.getInstance();
        final Calendar calendarSummary = Calendar.getInstance();
        final String dailyPlanTime = PreferencesHelper.getPlanTime(context);
        final String dailySummaryTime = PreferencesHelper.getSummaryTime(context);

        // The time is parsed onto today's date. If that time has already passed, the alarm is set
        // for the same time tomorrow.
        final Date planToday = DateUtils.parseTimeToday(dailyPlanTime);
        calendarPlan.setTime(planToday);
        // Example: with a plan time of 07:00 and a boot at 09:30, today's 07:00 is past, so the
        // alarm moves to 07:00 tomorrow. A summary time of 21:00 stays at 21:00 today.
        if (calendarPlan.getTime().before(new Date())) calendarPlan.add(Calendar.DATE, 1);
        final Date planTime = calendarPlan.getTime();

        final Date summaryToday = DateUtils.parseTimeToday(dailySummaryTime);
        calendarSummary.setTime(summaryToday);
        if (calendarSummary.getTime().before(new Date())) calendarSummary.add(Calendar.DATE, 1);
        final Date summaryTime = calendarSummary.getTime();

        // Create alarms only if notifications are on
        if(PreferencesHelper.areNotificationsOn(context))
        {
            // With notifications off no daily alarm is set, so neither receiver runs and neither
            // schedules its next day.
            if(mAlarmManager != null)
            {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, planTime.getTime(),
                        dailyPlanSender);
            }

            if(mAlarmManager != null)
            {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, summaryTime.getTime(),
                        dailySummarySender);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Other broadcasts reaching this receiver are ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            rescheduleAllAlarms(context);
        }
    }
}

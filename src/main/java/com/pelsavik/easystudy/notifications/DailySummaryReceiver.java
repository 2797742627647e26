/*
 * Shows the daily study time summary notification and keeps it repeating. Each firing of the alarm
 * (request code 100) builds today's study time text, stores it and reads it back. It posts the
 * text when notifications are on, then schedules the same alarm for the summary time on the next
 * day. BootReceiver creates the first alarm after a reboot with the same request code, and
 * cancelAlarm removes it.
 */
package com.pelsavik.easystudy.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;

import java.util.Calendar;
import java.util.Date;

public class DailySummaryReceiver extends BroadcastReceiver
{
    /**
     * cancelAlarm and scheduleAlarm each reassign this before use, so it carries nothing between
     * calls.
     */
    private AlarmManager alarmManager;

    public void cancelAlarm(Context context)
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, DailySummaryReceiver.class);

        // This matches the alarm set by scheduleAlarm and by BootReceiver through request code 100
        // and the same target class.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                100, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Example: a stored summary time of 21:00 becomes 21:00 tomorrow, since the parsed time is
     * always moved one day ahead.
     */
    public Calendar nextDayCalendar(Context context)
    {
        final String dailySummaryTime = PreferencesHelper.getSummaryTime(context);
        final Date today = DateUtils.parseTimeToday(dailySummaryTime);
        // Set planned time to the next day
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DATE, 1);
        return calendar;
    }

    public void scheduleAlarm(Context context, Date summaryTime)
    {
        // Set the alarm here.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, DailySummaryReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Set the given time as the alarm's time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(summaryTime);
        // From API 19, set is inexact, so the summary may arrive somewhat after the chosen time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                pendingIntent);
        // This keeps BootReceiver enabled so the daily chain survives a reboot.
        PreferencesHelper.enableBootReceiver(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // The day's text is built when the alarm goes off and stored where it is read below.
        PreferencesHelper.setSummary(context, StudyPlanHelper.buildStudyTimeText(context));
        // This read expects PreferencesHelper.setSummary to have stored the text under key summary
        // in the notifications preferences file.
        String notificationText = sharedPreferences.getString("summary", "");
        // An empty text falls back to the notification_one string, unlike the plan receiver, so
        // with notifications on a summary is always posted.
        if (notificationText.isEmpty()) notificationText = context.getString(R.string.notification_one);

        // Disabled notifications skip only the post; the next day's alarm at the end is still
        // scheduled.
        if(PreferencesHelper.areNotificationsOn(context))
        {
            // Create a intent if user clicks the notification
            final Intent resultIntent = new Intent(context, PreIntroActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // With request code and notification id 100, each day's summary replaces the previous
            // day's rather than stacking.
            final PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    100, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Set notification channel for Android Oreo
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // On API 26 and above a notification posted to a missing channel is not shown, so
                // the channel is created first.
                final NotificationChannelBuilder builder = new NotificationChannelBuilder(context, "channel_daily_summary", "Notification Daily Summary", "Canal utilizado para notificações de resumo.");
                final NotificationChannel channel = builder.build();
                if (mNotificationManager != null)
                {
                    mNotificationManager.createNotificationChannel(channel);
                }
            }

            // Build and create the notification
            final Notification notification = new NotificationCompat.Builder(context, "channel_daily_summary")
                    .setSmallIcon(R.mipmap.ic_app_logo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Send the notification
            NotificationManagerCompat.from(context).notify(100, notification);
        }

        // Schedule next alarm for next day
        scheduleAlarm(context, nextDayCalendar(context).getTime());
    }
}

package com.pelsavik.easystudy.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;

/**
 * Alarm of the study chronometer: scheduled for the moment the countdown reaches zero, it posts
 * the notification that tells the user the study time is up. Only one chronometer exists at a
 * time, so one request code serves every alarm.
 */
public class StudyChronometerAlarmNotification extends BroadcastReceiver
{
    private static final int REQUEST_CODE = 300;

    /**
     * Cancels the pending chronometer alarm. The intent matches the one of scheduleAlarm (same
     * component, same request code); extras take no part in the match.
     */
    public void cancelAlarm(Context context)
    {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, StudyChronometerAlarmNotification.class);

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) alarmManager.cancel(pendingIntent);
    }

    /**
     * Schedules the alarm the given number of seconds from now, carrying the session's id so the
     * notification opens that session's chronometer.
     */
    public void scheduleAlarm(Context context, long seconds, String sessionId)
    {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, StudyChronometerAlarmNotification.class);
        intent.putExtra("sessionId", sessionId);

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final long triggerAt = System.currentTimeMillis() + seconds * 1000L;

        if (alarmManager != null)
        {
            // As for activity alerts: exact and allowed while idle from Android M on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
            else
            {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Tapping the notification opens the chronometer over the main screen.
        final Intent mainIntent = new Intent(context, MainActivity.class);
        final Intent chronometerIntent = new Intent(context, MainChronometer.class);
        chronometerIntent.putExtra("sessionId", intent.getStringExtra("sessionId"));

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(mainIntent);
        stackBuilder.addNextIntent(chronometerIntent);
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set notification channel for Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannelBuilder builder = new NotificationChannelBuilder(context, "channel_chronometer", "Chronometer Notification", context.getString(R.string.chronometer_notification_channel_description));
            final NotificationChannel channel = builder.build();
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(channel);
        }

        final Notification notification = new NotificationCompat.Builder(context, "channel_chronometer")
                .setSmallIcon(R.mipmap.ic_app_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.chronometer_notification_time_is_up))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat.from(context).notify(REQUEST_CODE, notification);
    }
}

/*
 * Schedules, cancels and handles the alarm that drives automatic backups. scheduleBackup registers
 * a broadcast back to this receiver at the given time and enables BootReceiver. cancelBackup
 * removes that same alarm, because both methods build an identical PendingIntent with the shared
 * request code. When the alarm fires, onReceive uploads through BackupUploader if backups are
 * enabled and a network is available; otherwise it posts a notification and schedules another
 * attempt one hour later.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.NetworkUtils;
import com.pelsavik.easystudy.auxiliary.utils.PreferencesHelper;
import com.pelsavik.easystudy.notifications.BootReceiver;

import java.util.Calendar;
import java.util.Date;

public class BackupReceiver extends BroadcastReceiver {

    /**
     * Used as the request code for the alarm PendingIntent and the notification's content
     * PendingIntent, and as the notification id; cancelBackup only matches the scheduled alarm
     * because it reuses this code with the same target intent.
     */
    private final int requestCode = 321;
    private AlarmManager alarmManager;


    public BackupReceiver() {

    }

    public void cancelBackup(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Flags 0 looks up the PendingIntent by request code and target, so cancelling it drops
        // whatever alarm scheduleBackup registered, whichever SDK branch set it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, BackupReceiver.class), 0);
        alarmManager.cancel(alarmIntent);
    }

    public void scheduleBackup(Context context, Date date) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this code, and setting an
        // alarm with an equal PendingIntent replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, BackupReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        // Handle deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT < 23) {
            // On API 19 to 22 the alarm repeats about once a day from the given start; the other
            // two branches set a single alarm that fires once.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        } else {
            // Fires at the exact time even in device idle mode, but only once, so each later
            // backup needs another call.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }

        // Enable {@link BootReceiver} to automatically restart the alarm when the device is rebooted
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Upload automatically if possible, send notification if not

        Intent notificationIntent = new Intent(context, MainBackupActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping either notification opens MainBackupActivity; it shares requestCode with the
        // alarm, but activity and broadcast PendingIntents are kept apart, so it does not disturb
        // the alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // With backups disabled nothing happens, so an alarm still pending after the user picked
        // no periodicity is ignored.
        if (PreferencesHelper.isBackupEnabled(context)) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                // We can back up right now
                BackupUploader uploader = new BackupUploader(context);

                uploader.upload(context, pendingIntent);
            } else {
                String CHANNEL_ID = "channel_dois";

                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_app_logo)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.backup_no_internet)))
                        .setContentText(context.getString(R.string.backup_no_internet))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                // FLAG_NO_CLEAR keeps the notification through clear-all, while setAutoCancel
                // still removes it once tapped.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                // Reusing requestCode as the id replaces an earlier no-network notification
                // instead of stacking one per failed attempt.
                notificationManager.notify(requestCode, notification);

                // Try to schedule a new backup within one hour
                Calendar in_one_hour = Calendar.getInstance();

                in_one_hour.setTimeInMillis(System.currentTimeMillis());
                in_one_hour.add(Calendar.HOUR_OF_DAY, 1);

                BackupReceiver receiver = new BackupReceiver();

                // This replaces the current alarm. For example, an alarm at 14:00 with no network
                // retries at about 15:00, and this repeats hourly until a network is found or
                // backups are disabled.
                receiver.scheduleBackup(context, in_one_hour.getTime());
            }
        }
    }
}

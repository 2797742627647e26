/*
 * Drives the automatic backup cycle. An alarm with request code 321 wakes onReceive, which checks
 * the backup setting and the connection. It then either hands off to ScheduledBackup.schedule or
 * reports a no-network result. In handleBackupResult, success schedules the next regular backup
 * and a first failure schedules one retry. A later failure resets the attempt counter in
 * PreferencesHelper and posts a failure notification whose buttons go to BackupActionReceiver.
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
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.auxiliary.backup.BackupStatus;
import com.pelsavik.easystudy.auxiliary.backup.ScheduledBackup;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;

import java.util.Calendar;
import java.util.Date;

public class BackupReceiver extends BroadcastReceiver
{
    /**
     * This rebuilds the PendingIntent of scheduleBackupAlarm (same receiver class, request code
     * 321) so AlarmManager can match and remove the pending backup alarm.
     */
    public static void cancelBackupAlarm(final Context context)
    {
        final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(mAlarmManager != null)
        {
            final Intent intent = new Intent(context, BackupReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 321, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mAlarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Type 0 yields the try-again broadcast with request code 322, and any other value yields the
     * manual-backup broadcast with 333. The distinct request codes and actions keep the two button
     * intents from replacing each other.
     */
    private static PendingIntent createActionIntent(Context context, int type)
    {
        Intent actionIntent;
        PendingIntent pendingActionIntent;

        switch (type)
        {
            case 0:
                actionIntent = new Intent(context, BackupActionReceiver.class);
                actionIntent.setAction("TRY_AGAIN");
                pendingActionIntent = PendingIntent.getBroadcast(context, 322,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                actionIntent = new Intent(context, BackupActionReceiver.class);
                actionIntent.setAction("MANUAL_BACKUP");
                pendingActionIntent = PendingIntent.getBroadcast(context, 333,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingActionIntent;
    }

    private static Calendar calendarInOneHour()
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR_OF_DAY, 1);

        return calendar;
    }

    /**
     * Opens the backup screen when the notification body is tapped. It shares request code 321
     * with the backup alarm without matching it, because this is an activity PendingIntent and
     * that one is a broadcast.
     */
    public static PendingIntent createBackupIntent(Context context)
    {
        final Intent backupIntent = new Intent(context, BackupActivity.class);
        backupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 321,
                backupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Calendar calendarInTwoHours()
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR_OF_DAY, 2);

        return calendar;
    }

    /**
     * onReceive calls this for missing networks, and BackupActionReceiver calls it for a retry.
     * Every status other than SUCCESS counts as a failure here, so NO_INTERNET, NO_WIFI and the
     * sign-in errors all follow the same retry rule.
     */
    public static void handleBackupResult(final Context context, final BackupStatus status)
    {
        PendingIntent backupIntent = createBackupIntent(context);

        // If backup was successful, schedule the next backup alarm
        if (status == BackupStatus.SUCCESS)
        {
            // Clearing the counter after a success means the next failure starts again with a
            // silent retry.
            PreferencesHelper.setDidTryToBackup(context, 0);
            scheduleNextDailyBackup(context);
        }
        // If backup failed
        else
        {
            // Example: the counter is 0 at the first failure, so the else branch records an
            // attempt and sets a retry one hour out. If that retry also fails and the counter now
            // reads above 0, the counter is reset and the notification is shown instead of another
            // alarm.
            final int didTry = PreferencesHelper.getDidTryToBackup(context);

            // If a retry already happened, reset the counter and notify the user
            if (didTry > 0)
            {
                PreferencesHelper.setDidTryToBackup(context, 0);
                showBackupNotification(context, status, backupIntent);
            }
            // Otherwise retry later
            else
            {
                // Count this attempt
                PreferencesHelper.incrementBackupAttempts(context);

                // This branch is reached only with a count of 0 or less, so 0 picks the one-hour
                // delay and only a negative count picks the two-hour delay.
                scheduleBackupAlarm(context, (didTry == 0 ? calendarInOneHour() : calendarInTwoHours()).getTime());
            }
        }
    }

    public static void scheduleBackupAlarm(Context context, Date date)
    {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With one fixed request code, each call replaces the previous backup alarm instead of
        // adding another, and cancelBackupAlarm can find it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 321,
                new Intent(context, BackupReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the given date as the alarm's time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Setup alarm
        if (alarmManager != null)
        {
            // The API split matches the activity alarms: from API 23 the backup uses an exact
            // alarm that also fires while the device is in Doze.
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
        // This runs even when no alarm service was returned, so BootReceiver stays enabled to
        // restore the backup alarm after a reboot.
        PreferencesHelper.enableBootReceiver(context);
    }

    private static void scheduleNextDailyBackup(Context context)
    {
        // Frequency 0 means one day ahead and 1 means one week ahead. Any other value leaves
        // calendarType at 0, the second switch skips scheduling, and no further automatic backup
        // alarm is set here.
        final int backupFrequency = PreferencesHelper.getBackupFrequency(context);

        final Calendar calendar = Calendar.getInstance();
        DateUtils.clearCalendarTime(calendar);
        // Example: once the time fields are cleared and the hour set to 2, a success handled on a
        // Monday afternoon gives Tuesday 2:00 for frequency 0. For frequency 1 it gives the next
        // Monday 2:00, since adding one WEEK_OF_MONTH moves the date seven days.
        calendar.set(Calendar.HOUR_OF_DAY, 2); // Set backup alarm to be 2:00 AM

        int calendarType = 0;
        switch (backupFrequency)
        {
            case 0:
                calendarType = Calendar.DAY_OF_MONTH;
                break;
            case 1:
                calendarType = Calendar.WEEK_OF_MONTH;
                break;
        }

        switch (backupFrequency)
        {
            case 0:
            case 1:
                calendar.add(calendarType, 1);
                scheduleBackupAlarm(context, calendar.getTime());
                break;
        }
    }

    /**
     * Builds the failure notification. Sign-in failure offers a single "manual backup" action,
     * while other failures add "try again" plus "manual backup".
     */
    private static void showBackupNotification(Context context, BackupStatus status, PendingIntent backupIntent)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set notification channel for Android Oreo
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // On API 26 and above a notification posted to a channel that does not exist is not
            // shown, so the channel is created before posting.
            final NotificationChannelBuilder builder = new NotificationChannelBuilder(context, "channel_backup", "Notification Backup", "Canal utilizado para notifica\u00e7\u00f5es de backup.");
            final NotificationChannel channel = builder.build();
            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context, "channel_backup")
                .setSmallIcon(R.mipmap.ic_app_logo)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(backupIntent)
                .setAutoCancel(true);

        String manualBackupLabel;
        PendingIntent manualBackup;

        if (status == BackupStatus.SIGN_IN_FAILED)
        {
            mBuilder.setContentTitle(context.getString(R.string.backup_file_create_error));
            mBuilder.setContentText(context.getString(R.string.google_login_failed));

            manualBackupLabel = context.getString(R.string.dialog_manual_backup);
            // For sign-in failure the only button is the manual backup, which opens the backup
            // screen where the user can sign in again.
            manualBackup = createActionIntent(context, 1);
        }
        else
        {
            // Authorization and general failures use BigTextStyle so their longer explanation is
            // not cut to one line. Only the sign-in case uses plain content text.
            if (status == BackupStatus.AUTHORIZATION_FAILED)
            {
                mBuilder.setContentTitle(context.getString(R.string.backup_file_create_error));
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.google_authorization_failed)));
            }
            else
            {
                // NO_INTERNET and NO_WIFI share one connectivity message. Any other status that is
                // neither sign-in nor authorization gets the generic try-again text.
                if (status != BackupStatus.NO_INTERNET && status != BackupStatus.NO_WIFI)
                {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(context.getString(R.string.backup_failed_try_again)));
                    mBuilder.setContentTitle(context.getString(R.string.backup_file_create_error));
                }
                else
                {
                    mBuilder.setContentTitle(context.getString(R.string.backup_file_create_error));
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(context.getString(R.string.backup_no_internet)));
                }
                mBuilder.addAction(R.drawable.ic_cycle_primary, context.getString(R.string.dialog_try_again), createActionIntent(context, 0));
            }

            manualBackupLabel = context.getString(R.string.dialog_manual_backup);
            manualBackup = createActionIntent(context, 1);
        }

        mBuilder.addAction(R.drawable.ic_backup_primary, manualBackupLabel, manualBackup);

        final Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR stops the notification from being swiped away. It goes away when tapped
        // (auto-cancel) or when BackupActionReceiver cancels id 321 after a button press. A new
        // failure posted under the same id replaces the old one.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Send the notification
        NotificationManagerCompat.from(context).notify(321, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Check if user has a automatic backup on
        boolean isBackupOn = PreferencesHelper.isBackupOn(context);

        // With automatic backup off the receiver does nothing, and no further backup alarm is set
        // from here.
        if(isBackupOn)
        {
            // The branches below treat -1 as no connection and 1 as a Wi-Fi connection.
            final int networkType = AppUtils.getNetworkType(context);

            // If user doesn't have internet at all
            if(networkType == -1)
            {
                handleBackupResult(context, BackupStatus.NO_INTERNET);
            }
            // If user requires wifi connection and there is one, or they don't
            // require wifi, or there is a wifi connection, schedule a backup
            else if((PreferencesHelper.isBackupWifiOnly(context) && networkType == 1) || !PreferencesHelper.isBackupWifiOnly(context) || networkType == 1)
            {
                // The condition above reduces to "Wi-Fi-only is off, or the connection type is 1".
                // So NO_WIFI is reported only when Wi-Fi-only is on and the connection is not
                // Wi-Fi.
                ScheduledBackup.schedule(context);
            }
            // If user requires wifi connection and there is no wifi connection
            else
            {
                handleBackupResult(context, BackupStatus.NO_WIFI);
            }
        }
    }
}

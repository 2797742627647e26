/*
 * Posts a reminder notification for one study activity at its alert time. scheduleAlarm registers
 * a broadcast to this receiver that carries the activity id and its session id, keyed by the
 * activity's alarm id. cancelAlarm rebuilds a matching PendingIntent to remove that alarm, and
 * BootReceiver recreates the same broadcasts after a reboot. When the alarm fires, onReceive looks
 * the activity up in Realm again and notifies only if its alert is still on and it is not done.
 * Tapping the notification opens the session screen on top of the main screen.
 */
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
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;

import io.realm.Realm;

import java.util.Calendar;

public class ActivitiesAlarmNotification extends BroadcastReceiver
{
    /**
     * Both static methods share this field and reassign it on every call, so it only holds the
     * service fetched by the latest call.
     */
    private static AlarmManager alarmManager;

    public static void cancelAlarm(final Context context, final ActivityModel activity)
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ActivitiesAlarmNotification.class);

        // This matches the PendingIntent built by scheduleAlarm because the request code (the
        // alarm id) and the target class are the same. Extras are not part of that match, so none
        // are needed here.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                activity.getAlarmId(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if(alarmManager != null) alarmManager.cancel(pendingIntent);
    }

    public static void scheduleAlarm(final Context context, final ActivityModel activity)
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Set the alarm here.
        final Intent intent = new Intent(context, ActivitiesAlarmNotification.class);
        // Create data bundle to send activity's id and session's id
        final Bundle bundle = new Bundle();
        // onReceive reads these two keys back, and BootReceiver writes the same keys when it
        // recreates the alarm.
        bundle.putString("alert_id", activity.getId());
        bundle.putString("id", activity.getSessionId());
        intent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per alarm id and swaps in the new extras.
        // AlarmManager replaces an alarm set with a matching PendingIntent, so rescheduling an
        // activity moves its alarm rather than adding a second one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                activity.getAlarmId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Get alert time of the activity and set it as the
        // alarm's set time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(activity.getAlertTime());

        // Setup alarm
        if(activity.isAlertOn() && !activity.isDone())
        {
            // Before API 23 a plain set is used. From API 23, setExactAndAllowWhileIdle lets the
            // alarm fire on time even while the device is in Doze.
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
            // The boot receiver is enabled, so these alarms are set again on boot.
            PreferencesHelper.enableBootReceiver(context);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // A Realm instance is opened for each broadcast and closed in the finally block on every
        // path, including the early exit when the id is missing.
        Realm mRealm = Realm.getDefaultInstance();
        try
        {
            // Get ids from the alarm's bundle
            final String activityId = intent.getStringExtra("alert_id");
            final String sessionId = intent.getStringExtra("id");
            // Create a new intent if the user clicks the notification
            final Intent mainIntent = new Intent(context, MainActivity.class);
            final Intent sessionIntent = new Intent(context, MainAgendaSession.class);
            sessionIntent.putExtra("id", sessionId);

            if (activityId != null && !TextUtils.isEmpty(activityId))
            {
                // The back stack puts MainActivity, with its declared parents, under the session
                // screen, so pressing back from the session lands on the main screen.
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(mainIntent);
                stackBuilder.addNextIntent(sessionIntent);

                final ActivityModel activity = mRealm.where(ActivityModel.class)
                        .equalTo("id", activityId).findFirst();

                // The activity is read again at fire time because it may have been deleted,
                // completed or had its alert switched off since the alarm was set. In any of those
                // cases nothing is shown.
                if (activity != null && activity.isAlertOn() && !activity.isDone())
                {
                    // The alarm id as request code gives each activity its own PendingIntent, so
                    // two activities firing close together do not overwrite each other's session
                    // extra.
                    final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(activity.getAlarmId(), PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Set notification channel for Android Oreo
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    {
                        // Creating a channel that already exists keeps the user's settings for it,
                        // so this runs on every alarm without resetting them.
                        final NotificationChannelBuilder builder = new NotificationChannelBuilder(context, "channel_activities", "Activities Notification", "Canal utilizado para notificações de atividades.");
                        final NotificationChannel channel = builder.build();
                        if (mNotificationManager != null)
                            mNotificationManager.createNotificationChannel(channel);
                    }

                    // Build and create the notification for the activity with its name
                    final Notification notification = new NotificationCompat.Builder(context, "channel_activities")
                            .setSmallIcon(R.mipmap.ic_app_logo)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.activity_notification_text)+" "+ activity.getName())
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true)
                            .build();
                    // The alarm id is also the notification id, so each activity shows at most one
                    // notification and a later firing for it replaces the earlier one.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Send the notification
                    NotificationManagerCompat.from(context).notify(activity.getAlarmId(), notification);
                }
            }
        }
        finally
        {
            mRealm.close();
        }
    }
}

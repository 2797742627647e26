/*
 * Handles the two buttons of the backup failure notification: it removes that notification, then
 * either restarts the retry cycle or opens the backup screen.
 */
package com.pelsavik.easystudy.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.auxiliary.backup.BackupStatus;

import java.util.Objects;

public class BackupActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // BackupReceiver posts the no-clear failure notification under id 321, and this cancel is
        // what removes it.
        mNotificationManager.cancel(321);

        if (Objects.equals(intent.getAction(), "TRY_AGAIN"))
        {
            // The counter was reset to 0 before the notification was shown, so FAILURE here takes
            // the retry branch, which sets a backup alarm one hour ahead.
            BackupReceiver.handleBackupResult(context, BackupStatus.FAILURE);
        }
        else if (Objects.equals(intent.getAction(), "MANUAL_BACKUP"))
        {
            final Intent backupIntent = new Intent(context.getApplicationContext(), BackupActivity.class);
            backupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
            context.startActivity(backupIntent);
        }
    }
}

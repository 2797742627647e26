/*
 * Tests the automatic backup from the choice of frequency to the upload and the failure notice.
 * The backup alarm's broadcast goes to BackupReceiver. The receiver either schedules the
 * ScheduledBackup job, sets a retry alarm an hour later, or posts notification 321. The job
 * uploads a copy of the Realm store to the Drive folder. The network is set through the
 * ConnectivityManager shadow before each alarm, so the tests can steer which of these follows.
 * fireBackupAlarm and runScheduledJob stand in for the alarm manager and the job scheduler, and
 * every test starts on a paid plan.
 */
package com.pelsavik.easystudy.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.auxiliary.backup.BackupStatus;
import com.pelsavik.easystudy.auxiliary.backup.ScheduledBackup;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.notifications.BackupReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

/** The scheduled backup: the alarm, the job, the retry in an hour and the failure notification. */
public class ScheduledBackupTest extends DriveTestCase {

    /**
     * 3,600,000 ms, used both for retry waits and for day spans.
     */
    private static final long HOUR = 3600 * 1000L;

    @Before
    public void paidPlan() {
        // Set up before every test; the backup flows here are all tested on this plan.
        makePaidPlan();
    }

    /** type: a ConnectivityManager network type, or -1 for no network. */
    private static void network(int type) {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        // A null active network is how "no connection" is shown. Otherwise the network is
        // CONNECTED and available with the given type, such as TYPE_WIFI or TYPE_MOBILE.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static NotificationManager notifications() {
        return context().getSystemService(NotificationManager.class);
    }

    /** Fires the backup alarm as the system would, or the receiver when no alarm is set yet. */
    private static void fireBackupAlarm() throws Exception {
        // backupAlarm gives the currently scheduled backup alarm, or null when none is set.
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm();
        if (alarm != null) {
            // Sending the alarm's PendingIntent delivers the same broadcast the system would at
            // trigger time.
            alarm.operation.send();
        } else {
            // Tests that set the preferences directly never scheduled an alarm, so the receiver is
            // reached with an explicit broadcast instead.
            context().sendBroadcast(new Intent(context(), BackupReceiver.class));
        }
        // Lets the receiver and anything it posts run before the caller asserts.
        idle();
    }

    /** Runs the backup job that the receiver scheduled, as the job scheduler would. */
    private void runScheduledJob() throws Exception {
        List<JobInfo> jobs = context().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job, for ScheduledBackup, delayed by at least 5000 ms.
        assertEquals(1, jobs.size());
        assertEquals(ScheduledBackup.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(5000, jobs.get(0).getMinLatencyMillis());
        // The shadow scheduler only records jobs. Clearing it means the size check of 1 on a later
        // call counts only jobs scheduled after this one.
        context().getSystemService(JobScheduler.class).cancelAll();

        // The service is created directly and its start is called by hand, playing the scheduler's
        // part.
        ScheduledBackup job = Robolectric.setupService(ScheduledBackup.class);
        // The job stays running while the sign-in and upload go on, and ends when they are done.
        assertTrue(job.onStartJob(null));
        awaitDrive(job);
        // The shadow records jobFinished, which the job calls once its work has ended.
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private static void assertRetryInAnHour() {
        long wait = backupAlarm().triggerAtTime - System.currentTimeMillis();
        // The window allows up to a minute of test time between scheduling and this check. For
        // example, a retry set 200 ms earlier leaves 3,599,800 ms, which is inside (3,540,000,
        // 3,600,000].
        assertTrue("retry in " + wait + " ms", wait > HOUR - 60_000 && wait <= HOUR);
    }

    private static long todayAtTwoPlusDays(int days) {
        // Minutes and smaller fields come from DateUtils.getToday as they are, and only the day
        // and the hour are changed. Callers compare the result for exact equality with the alarm
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getToday());
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        return calendar.getTimeInMillis();
    }

    @Test
    public void weeklyWifiOnlyBackupRunsWhenTheAlarmFiresAndSetsTheNextWeek() throws Exception {
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        awaitDrive(screen);
        // Opens the frequency dialog. Item 2 is the one the assertion below shows as "Weekly".
        screen.findViewById(R.id.backup_linear_layout1).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        // Turns Wi-Fi only on, which the preference check confirms.
        screen.findViewById(R.id.backup_wifi_switch).performClick();
        assertEquals("Weekly", ((TextView) screen.findViewById(R.id.backup_text5)).getText().toString());
        assertTrue(PreferencesHelper.isBackupWifiOnly(context()));

        // The first alarm is the next 2:00 to come.
        long first = backupAlarm().triggerAtTime;
        // The first alarm falls within the next 24 hours, at 2:00 exactly.
        assertTrue(first > System.currentTimeMillis() && first <= System.currentTimeMillis() + 24 * HOUR);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(first);
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Wi-Fi satisfies the Wi-Fi-only rule, so the alarm leads to the job and not to a retry.
        network(ConnectivityManager.TYPE_WIFI);
        fireBackupAlarm();
        runScheduledJob();

        List<File> files = driveFiles();
        assertEquals(1, files.size());
        // The uploaded file must match the local store byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Realm.getDefaultInstance().getPath()).toPath()),
                Files.readAllBytes(files.get(0).toPath()));
        // The stored backup size is the uploaded file's length.
        assertEquals(files.get(0).length(), PreferencesHelper.getBackupSize(context()));
        // After a weekly backup, the next alarm is set for 2:00 seven days on.
        assertEquals(todayAtTwoPlusDays(7), backupAlarm().triggerAtTime);
    }

    @Test
    public void failedBackupRetriesInAnHourThenNotifiesWithRetryAndBackupScreenActions() throws Exception {
        PreferencesHelper.setBackupOn(context(), true);
        // Frequency 0 is the daily setting, as the next test's one-day alarm shows.
        PreferencesHelper.setBackupFrequency(context(), 0);
        PreferencesHelper.setBackupWifiOnly(context(), true);

        // With no network, the first failure only sets a retry an hour later and posts nothing.
        network(-1);
        fireBackupAlarm();
        assertRetryInAnHour();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The retry finds only a mobile network while Wi-Fi is required.
        network(ConnectivityManager.TYPE_MOBILE);
        // The second failure in a row posts notification 321 instead of retrying again.
        fireBackupAlarm();
        Notification notification = shadowOf(notifications()).getNotification(321);
        assertEquals("The backup could not be created",
                notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(context().getString(R.string.backup_no_internet),
                notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        // Tapping the notification body opens the backup screen.
        assertEquals(BackupActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, notification.actions.length);
        assertEquals("Try again", notification.actions[0].title.toString());
        assertEquals("Back up now", notification.actions[1].title.toString());

        // "Try again" removes the notice and sets another hourly retry.
        notification.actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(notifications()).getNotification(321));
        assertRetryInAnHour();

        // "Back up now" opens the backup screen.
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(BackupActivity.class.getName(), shadowOf(context()).getNextStartedActivity()
                .getComponent().getClassName());
    }

    @Test
    public void afterASuccessfulRetryTheNextFailureIsRetriedAgain() throws Exception {
        PreferencesHelper.setBackupOn(context(), true);
        PreferencesHelper.setBackupFrequency(context(), 0);

        network(-1);
        fireBackupAlarm();
        assertRetryInAnHour();

        // Wi-Fi only is not set in this test, so a mobile network lets the retry run the job.
        network(ConnectivityManager.TYPE_MOBILE);
        fireBackupAlarm();
        runScheduledJob();
        assertEquals(1, driveFiles().size());
        // A successful daily backup sets the next alarm for 2:00 tomorrow.
        assertEquals(todayAtTwoPlusDays(1), backupAlarm().triggerAtTime);

        // The next night has no network: a retry again, not the notification.
        network(-1);
        // The success reset the failure count, so this failure is treated as a first one again.
        fireBackupAlarm();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertRetryInAnHour();
    }

    @Test
    public void aSignInFailureNotificationOpensTheBackupScreen() throws Exception {
        // The job's result when sign-in fails, on the retry as well.
        BackupReceiver.handleBackupResult(context(), BackupStatus.SIGN_IN_FAILED);
        BackupReceiver.handleBackupResult(context(), BackupStatus.SIGN_IN_FAILED);
        Notification notification = shadowOf(notifications()).getNotification(321);
        // A sign-in failure gets a single action: the "Try again" action is left out.
        assertEquals(1, notification.actions.length);
        assertEquals("Back up now", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(BackupActivity.class.getName(), shadowOf(context()).getNextStartedActivity()
                .getComponent().getClassName());
    }
}

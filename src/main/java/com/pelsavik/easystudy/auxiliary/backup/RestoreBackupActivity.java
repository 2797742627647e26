/*
 * Restores the app's Realm data from the newest Drive backup while a four-step screen shows
 * progress. The restore starts in bindViews when an account is already known, or later in
 * onDriveReady. downloadLatestBackup lists the backups, labels up to three of them and passes the
 * newest to downloadBackupFile, which streams it beside the local Realm file and renames it over
 * that file. Success resets backup preferences, schedules the daily notifications and restarts the
 * app once the dialog is closed; each failure path shown colours its step red and calls
 * finishLater.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressAnimator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;

import io.realm.Realm;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Steps 1 to 3 each have a text, a check icon, a progress spinner and a bar; green marks a
 * finished step, and red with a close icon marks a failed one. Step 4 has only a text, coloured by
 * the outcome of step 3.
 */
public class RestoreBackupActivity extends BaseDriveActivity {

    private TextView step1Text, step2Text, step3Text, step4Text, fileCountText,
            backupFile1Text, backupFile2Text, backupFile3Text;
    private ImageView step1Check, step2Check, step3Check;
    private ProgressBar step1Progress, step2Progress, step3Progress;
    private View step1Bar, step2Bar, step3Bar;
    /**
     * Tag for the error logged when the download fails.
     */
    private String logTag = "EASY_STUDY";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super so it replaces the default animation of the finishing
        // activity.
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore);

        setupToolbar();

        bindViews();
    }

    /**
     * Sets toolbar configuration
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindViews() {
        step1Text = findViewById(R.id.restore_backup_text1);
        step1Check = findViewById(R.id.restore_backup_check1);
        step1Bar = findViewById(R.id.restore_backup_bar1);
        step1Progress = findViewById(R.id.restore_backup_progress1);

        step2Text = findViewById(R.id.restore_backup_text2);
        step2Check = findViewById(R.id.restore_backup_check2);
        step2Bar = findViewById(R.id.restore_backup_bar2);
        step2Progress = findViewById(R.id.restore_backup_progress2);

        step3Text = findViewById(R.id.restore_backup_text3);
        step3Check = findViewById(R.id.restore_backup_check3);
        step3Bar = findViewById(R.id.restore_backup_bar3);
        step3Progress = findViewById(R.id.restore_backup_progress3);

        step4Text = findViewById(R.id.restore_backup_text4);

        View linearTemp = findViewById(R.id.backup_linear_temp);
        fileCountText = findViewById(R.id.backup_file_number);
        backupFile1Text = findViewById(R.id.backup_file_1);
        backupFile2Text = findViewById(R.id.backup_file_2);
        backupFile3Text = findViewById(R.id.backup_file_3);

        linearTemp.setVisibility(View.GONE);
        // With an account already known the restore starts at once; otherwise it waits for
        // onDriveReady.
        if (account != null) {
            downloadLatestBackup();
        }
    }

    /**
     * Shows step 1 running and lists the Drive backups. With at least one file, the labels show up
     * to three entries by name and modified date, and the file with the greatest modified time is
     * downloaded. An empty list, a null result or a failed listing all lead to showNoBackups.
     */
    private void downloadLatestBackup() {
        // Start animation:
        ProgressAnimator.animate(step1Progress);
        step1Progress.setVisibility(View.VISIBLE);
        step1Check.setVisibility(View.INVISIBLE);

        Task<FileList> getFile = getDriveService().listBackupFiles();
        getFile.addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                FileList backupFiles = getFile.getResult();
                if (backupFiles != null && !backupFiles.getFiles().isEmpty()) {
                    // Get the most recent backup:
                    File bestBackup = backupFiles.getFiles().get(0);

                    if (backupFiles.getFiles().get(0) != null) {
                        File firstFile = backupFiles.getFiles().get(0);
                        Date lastModified = new Date(firstFile.getModifiedTime().getValue());
                        backupFile1Text.setText(firstFile.getName() + " last modified: " + DateUtils.formatLongDate(lastModified));
                    }
                    // Labels are filled only for indexes that exist: index 1 needs at least two
                    // files and index 2 at least three, so with one backup the second and third
                    // labels keep their current text.
                    if (backupFiles.getFiles().size() >= 2 && backupFiles.getFiles().get(1) != null) {
                        File secondFile = backupFiles.getFiles().get(1);
                        Date lastModified = new Date(secondFile.getModifiedTime().getValue());
                        backupFile2Text.setText(secondFile.getName() + " last modified: " + DateUtils.formatLongDate(lastModified));
                    }
                    if (backupFiles.getFiles().size() > 2 && backupFiles.getFiles().get(2) != null) {
                        File thirdFile = backupFiles.getFiles().get(2);
                        Date lastModified = new Date(thirdFile.getModifiedTime().getValue());
                        backupFile3Text.setText(thirdFile.getName() + " last modified: " + DateUtils.formatLongDate(lastModified));
                    }

                    // The list is requested newest first, yet the newest is picked again by
                    // comparing modified times. For times 300, 200 and 500 the start value 300 is
                    // replaced by 500; a tie keeps the earlier entry because the comparison is
                    // strict.
                    for (File file : backupFiles.getFiles()) {
                        if (file.getModifiedTime().getValue() > bestBackup.getModifiedTime().getValue()) {
                            bestBackup = file;
                        }
                    }
                    downloadBackupFile(bestBackup);
                } else {
                    showNoBackups();
                }
            } else {
                showNoBackups();
            }
        });
    }

    /**
     * The dialog can't be cancelled, so its OK button, which restarts the app, is the only way to
     * close it.
     */
    private void showRestoreSuccessDialog() {
        AlertDialog.Builder dialogShown = new AlertDialog.Builder(this);
        dialogShown
                .setMessage(getString(R.string.backup_success))
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                    restartApp();
                })
                .setCancelable(false)
                .create();
        dialogShown.show();
    }

    /**
     * Restarts the app 500 ms after the dialog closes. When the package has a launch intent, its
     * activity starts as a fresh task and the process exits. Otherwise an alarm opens
     * PreIntroActivity 100 ms from now, every activity of this task is finished and the process
     * exits. Either way the app comes back in a new process.
     */
    private void restartApp() {
        new Handler().postDelayed(() -> {
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());

            if (launchIntent != null) {
                startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                Runtime.getRuntime().exit(0);
            } else {
                int PENDING_INTENT_TIMEOUT = 100;
                int pendingIntentId = 123456;

                Intent mStartActivity = new Intent(this, PreIntroActivity.class);
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, pendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + PENDING_INTENT_TIMEOUT, mPendingIntent);
                ActivityCompat.finishAffinity(this);
                System.exit(0);
            }
        }, 500);
    }

    /**
     * Stores 10:00 and 20:00 as the notification times and schedules the daily plan and summary
     * alarms for those times today, as parsed by DateUtils.parseTimeToday.
     */
    private void scheduleDailyNotifications() {
        // Add notification schedule:
        DailyPlanReceiver plan = new DailyPlanReceiver();
        Date planDate = DateUtils.parseTimeToday("10:00");
        Date summaryDate = DateUtils.parseTimeToday("20:00");

        PreferencesHelper.setNotificationTimes(this, "10:00", "20:00");

        plan.scheduleAlarm(getApplicationContext(), planDate);

        DailySummaryReceiver summary = new DailySummaryReceiver();
        summary.scheduleAlarm(getApplicationContext(), summaryDate);
    }

    /**
     * Called only from showStep3Success, so these values are written only after the restored file
     * has replaced the local one.
     */
    private void resetBackupPrefs() {
        PreferencesHelper.setBackupDone(getApplicationContext(), 0);
        PreferencesHelper.setDateAlreadySet(this, true);
        PreferencesHelper.setNeedToUpdate(this, true);
    }

    /**
     * Marks step 1 done and step 2 running, then streams the chosen backup into a file beside the
     * default Realm path, which it replaces once complete. A failure to open that stream marks step
     * 3 as failed.
     */
    private void downloadBackupFile(File bestBackup) {
        step1Progress.setVisibility(View.GONE);
        step1Check.setVisibility(View.VISIBLE);
        step1Text.setTextColor(getResources().getColor(R.color.green));
        DrawableCompat.setTint(step1Check.getDrawable(), ContextCompat.getColor(this, R.color.green));
        step1Bar.setBackgroundColor(getResources().getColor(R.color.green));

        step2Progress.setVisibility(View.VISIBLE);
        step2Check.setVisibility(View.INVISIBLE);

        ProgressAnimator.animate(step2Progress);

        try {
            // The backup is downloaded beside the local Realm file and replaces it only once the
            // whole file has arrived, so a failed download leaves the local data as it was
            String storePath = Realm.getDefaultInstance().getPath();
            BackupFile backup = new BackupFile(storePath + ".download");
            OutputStream outputStream = new FileOutputStream(backup);
            // The stream opened above is flushed and closed in the finally block below once the
            // download succeeds.
            Task<Void> getContents = getDriveService().downloadFile(bestBackup.getId(), outputStream);
            getContents.addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    try {
                        step2Progress.setVisibility(View.GONE);
                        step2Check.setVisibility(View.VISIBLE);
                        step2Text.setTextColor(getResources().getColor(R.color.green));
                        DrawableCompat.setTint(step2Check.getDrawable(), ContextCompat.getColor(this, R.color.green));
                        step2Bar.setBackgroundColor(getResources().getColor(R.color.green));

                        step3Progress.setVisibility(View.VISIBLE);
                        ProgressAnimator.animate(step3Progress);
                        step3Check.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showStep3Failure();
                    } finally {
                        // Step 3 is reported as successful only after the stream flushes and
                        // closes and the download replaces the local file without an IOException.
                        // If the UI updates above throw, step 3 is first marked failed and then
                        // this block may still mark it successful.
                        try {
                            outputStream.flush();
                            outputStream.close();
                            // renameTo reports failure by returning false instead of throwing, so
                            // false is turned into an IOException and takes the same failure path
                            // as flush and close.
                            if (!backup.renameTo(new java.io.File(storePath))) {
                                throw new IOException("The downloaded backup could not replace the local data");
                            }

                            showStep3Success();
                        } catch (IOException e) {
                            e.printStackTrace();
                            showStep3Failure();
                        }
                    }
                } else {
                    // A failed download marks step 2 red. Only the .download file was written, so
                    // the local Realm file is unchanged.
                    showStep2Failure();
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showStep3Failure();
        }
    }

    @Override
    protected void onDriveReady() {
        // Starts the restore from the base activity's ready hook, which covers the case where
        // bindViews found no account.
        downloadLatestBackup();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Also reached when the listing request fails, so a network or authorization error shows the
     * same no-backups toast as an empty folder. Step 1 turns red and the screen closes through
     * finishLater.
     */
    private void showNoBackups() {
        step1Progress.setVisibility(View.GONE);
        step1Check.setVisibility(View.VISIBLE);
        step1Text.setTextColor(getResources().getColor(R.color.red));
        step1Check.setImageResource(R.drawable.ic_close_black_24dp);
        DrawableCompat.setTint(step1Check.getDrawable(), ContextCompat.getColor(this, R.color.red));
        step1Bar.setBackgroundColor(getResources().getColor(R.color.red));

        AppUtils.showToast(this, getString(R.string.user_no_backups));
        finishLater();
    }

    /**
     * Marks step 2 red, logs the failure and shows the load-failed toast before finishLater.
     */
    private void showStep2Failure() {
        step2Progress.setVisibility(View.GONE);
        step2Check.setVisibility(View.VISIBLE);

        Log.e(logTag, "Unable to read contents");
        step2Text.setTextColor(getResources().getColor(R.color.red));
        step2Check.setImageResource(R.drawable.ic_close_black_24dp);
        DrawableCompat.setTint(step2Check.getDrawable(), ContextCompat.getColor(this, R.color.red));
        step2Bar.setBackgroundColor(getResources().getColor(R.color.red));
        AppUtils.showToast(this, getString(R.string.dialog_failed_to_load_data));
        finishLater();
    }

    /**
     * Marks steps 3 and 4 green, resets the backup preferences and schedules notifications before
     * the success dialog appears 500 ms later.
     */
    private void showStep3Success() {
        step3Progress.setVisibility(View.GONE);
        step3Check.setVisibility(View.VISIBLE);
        step3Text.setTextColor(getResources().getColor(R.color.green));
        DrawableCompat.setTint(step3Check.getDrawable(), ContextCompat.getColor(this, R.color.green));
        step3Bar.setBackgroundColor(getResources().getColor(R.color.green));
        step4Text.setTextColor(getResources().getColor(R.color.green));

        resetBackupPrefs();

        // Add notification schedule:
        scheduleDailyNotifications();

        new Handler().postDelayed(this::showRestoreSuccessDialog, 500);
    }

    /**
     * Marks steps 3 and 4 red and closes the screen through finishLater. Besides the download
     * path, it is reached when the .download file can't be opened for writing.
     */
    private void showStep3Failure() {
        step3Text.setTextColor(getResources().getColor(R.color.red));
        step3Check.setImageResource(R.drawable.ic_close_black_24dp);
        DrawableCompat.setTint(step3Check.getDrawable(), ContextCompat.getColor(this, R.color.red));
        step3Bar.setBackgroundColor(getResources().getColor(R.color.red));
        step4Text.setTextColor(getResources().getColor(R.color.red));
        finishLater();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Backup Restore");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item, including the up arrow enabled in setupToolbar, finishes the activity.
        finish();
        return true;
    }
}

/*
 * Runs one of two screens, chosen by the cameFromIntro extra: a backup screen for manual uploads
 * and periodicity, or a three-step restore of the local Realm database from Google Drive. onCreate
 * picks the layout and bindViews binds only that mode's views, so later methods touch only the
 * views of their own mode. Once the Drive client is ready, showAccountState either enables the
 * backup button or, in restore mode, starts the chain queryBackupFiles, onDriveConnected,
 * onBackupFilesListed, restoreFromDrive. Each step marks its row green or red before the next
 * begins. A successful restore resets the notification alarms and restarts the app.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsLogger;
import com.pelsavik.easystudy.auxiliary.ui.ProgressBarHelper;
import com.pelsavik.easystudy.auxiliary.utils.DateUtils;
import com.pelsavik.easystudy.auxiliary.utils.PreferencesHelper;
import com.pelsavik.easystudy.navigation.setup.IntroActivity;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainBackupActivity extends BaseDriveActivity implements View.OnClickListener {

    private TextView backupDateText, backupSizeText, accountText, periodicityText;
    private Button backupButton;
    private LinearLayout periodicityLayout, restoreLayout;
    /**
     * Used only at the end of a restore, where it turns green or red together with step 3.
     */
    TextView restoreFinalText;
    /**
     * Built in onCreate only for the backup screen; positions 0, 1 and 2 are the dialog choices
     * and correspond to stored periodicity values -1, 0 and 1.
     */
    private CharSequence[] periodicityOptions;
    /**
     * Each restore step has a text, a check icon, a bar and a spinner. Step 1 follows the Drive
     * search, step 2 the download and step 3 the end of the chain, and the four views of a step
     * are recolored together on success or failure.
     */
    private TextView restoreStep1Text, restoreStep2Text, restoreStep3Text;
    private ImageView restoreStep1Check, restoreStep2Check, restoreStep3Check;
    private View restoreStep1Bar, restoreStep2Bar, restoreStep3Bar;
    private ProgressBar restoreStep1Progress, restoreStep2Progress, restoreStep3Progress;

    private String logTag = "EASY_STUDY";
    /**
     * Set once in onCreate from the presence of the extra. It decides the layout, which views are
     * bound, the analytics screen name, and whether Drive readiness leads to backup or restore.
     */
    private boolean cameFromIntro;

    /**
     * Every choice first cancels the existing alarm, then stores a periodicity one less than the
     * list position. None stores -1 and disables backups; daily stores 0 and puts the first backup
     * one hour ahead; weekly stores 1 and puts it one day ahead. bindViews adds one back to show
     * the label, so stored 1 shows option 2.
     */
    private void onPeriodicitySelected(DialogInterface d, int which) {
        periodicityText.setText(periodicityOptions[which]);

        BackupReceiver backupReceiver = new BackupReceiver();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(DateUtils.getCurrentDate());
        // Cancelling up front means that choosing none leaves no alarm pending.
        backupReceiver.cancelBackup(this);

        if (which == 0) {
            AnalyticsLogger.logEvent("config_backup_periodicity_changed", "System", "Backup periodicity was changed", new String[]{"periodicity", "manual"});

            // User doesn't want automatic backups
            PreferencesHelper.setBackupEnabled(this, false);
            PreferencesHelper.setBackupPeriodicity(this, -1);

        } else if (which == 1) {
            AnalyticsLogger.logEvent("config_backup_periodicity_changed", "System", "Backup periodicity was changed", new String[]{"periodicity", "daily"});

            // Daily periodicity
            PreferencesHelper.setBackupEnabled(this, true);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            backupReceiver.scheduleBackup(this, calendar.getTime());
            PreferencesHelper.setBackupPeriodicity(this, 0);

        } else if (which == 2) {
            AnalyticsLogger.logEvent("config_backup_periodicity_changed", "System", "Backup periodicity was changed", new String[]{"periodicity", "weekly"});

            // Weekly periodicity
            PreferencesHelper.setBackupEnabled(this, true);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            backupReceiver.scheduleBackup(this, calendar.getTime());
            PreferencesHelper.setBackupPeriodicity(this, 1);
        }

        d.dismiss();
    }

    /**
     * Receives the outcome of the connection attempt started in queryBackupFiles. When task.b() is
     * true, it queries for files with a filter on the ".realm" string and a sort order, and hands
     * the results to onBackupFilesListed. Otherwise, or when that query fails, step 1 turns red
     * with the close icon, and the message differs between the two cases so the failing stage is
     * visible.
     */
    private void onDriveConnected(Task<Void> task) {
        if (task.b()) {
            // Look for backup files on Google Drive

            Query content = new Query.Builder()
                    .a(Filters.a(Filters.a(
                            SearchableField.a, ".realm")))
                    .a(new SortOrder.Builder().a(SortableField.b).a())
                    .a();

            getDriveResourceClient().a(content).a((OnSuccessListener<MetadataBuffer>) this::onBackupFilesListed)
                    .a(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            e.printStackTrace();
                            restoreStep1Progress.setVisibility(View.GONE);
                            restoreStep1Check.setVisibility(View.VISIBLE);
                            restoreStep1Text.setTextColor(getResources().getColor(R.color.red));
                            restoreStep1Check.setImageResource(R.drawable.ic_close_black_24dp);
                            DrawableCompat.setTint(restoreStep1Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.red));
                            restoreStep1Bar.setBackgroundColor(getResources().getColor(R.color.red));

                            showMessage(getString(R.string.google_drive_failed_request));
                        }
                    });
        } else {
            restoreStep1Check.setVisibility(View.VISIBLE);
            restoreStep1Progress.setVisibility(View.GONE);
            restoreStep1Text.setTextColor(getResources().getColor(R.color.red));
            restoreStep1Check.setImageResource(R.drawable.ic_close_black_24dp);
            DrawableCompat.setTint(restoreStep1Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.red));
            restoreStep1Bar.setBackgroundColor(getResources().getColor(R.color.red));

            showMessage(getString(R.string.google_drive_failed_connection));
        }
    }

    /**
     * When metadataMap.b() is positive, step 1 turns green and the restore continues with the
     * entry taken from metadataMap.b(0). Otherwise step 1 turns red, the user is told there are no
     * backups and the account is signed out.
     */
    private void onBackupFilesListed(MetadataBuffer metadataMap) {
        if (metadataMap.b() > 0) {
            Log.d(logTag, "Retrieved file count: " + metadataMap.b());

            restoreStep1Progress.setVisibility(View.GONE);
            restoreStep1Check.setVisibility(View.VISIBLE);
            restoreStep1Text.setTextColor(getResources().getColor(R.color.green));
            // The green path only tints the layout's existing check drawable; the red paths swap
            // in the close icon before tinting.
            DrawableCompat.setTint(restoreStep1Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.green));
            restoreStep1Bar.setBackgroundColor(getResources().getColor(R.color.green));

            // Restore from the first file of the sorted results
            restoreFromDrive(metadataMap.b(0).a().a());

        } else {
            restoreStep1Progress.setVisibility(View.GONE);
            restoreStep1Check.setVisibility(View.VISIBLE);
            restoreStep1Text.setTextColor(getResources().getColor(R.color.red));
            restoreStep1Check.setImageResource(R.drawable.ic_close_black_24dp);
            DrawableCompat.setTint(restoreStep1Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.red));
            restoreStep1Bar.setBackgroundColor(getResources().getColor(R.color.red));

            showMessage(getString(R.string.user_no_backups));

            // Sign out
            signOut();
        }

        // Release the buffer
        metadataMap.a();
    }

    /**
     * Called from onDriveClientReady, and in restore mode also from bindViews when signInAccount
     * is already set. In backup mode it undoes the gray, unclickable state that bindViews gave the
     * button and shows the text from signInAccount.c(); in restore mode it starts the Drive
     * search.
     */
    private void showAccountState() {
        if (!cameFromIntro) {
            // User wants to make a backup
            backupButton.setClickable(true);
            backupButton.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_blue));

            // Set account text
            String account = signInAccount.c();
            accountText.setText(account);
        } else {
            // User wants to restore timeline
            queryBackupFiles();
        }
    }

    /**
     * Must run after setContentView, and only looks up the ids of the current mode's layout;
     * findViewById returns null for ids absent from the shown layout.
     */
    private void bindViews() {
        if (cameFromIntro) {
            restoreStep1Text = findViewById(R.id.restore_backup_text1);
            restoreStep1Check = findViewById(R.id.restore_backup_check1);
            restoreStep1Bar = findViewById(R.id.restore_backup_bar1);
            restoreStep1Progress = findViewById(R.id.restore_backup_progress1);

            restoreStep2Text = findViewById(R.id.restore_backup_text2);
            restoreStep2Check = findViewById(R.id.restore_backup_check2);
            restoreStep2Bar = findViewById(R.id.restore_backup_bar2);
            restoreStep2Progress = findViewById(R.id.restore_backup_progress2);

            restoreStep3Text = findViewById(R.id.restore_backup_text3);
            restoreStep3Check = findViewById(R.id.restore_backup_check3);
            restoreStep3Bar = findViewById(R.id.restore_backup_bar3);
            restoreStep3Progress = findViewById(R.id.restore_backup_progress3);

            restoreFinalText = findViewById(R.id.restore_backup_text4);

            // If there's an account already signed in, update the UI
            if (signInAccount != null) {
                showAccountState();
            }
        } else {
            backupDateText = findViewById(R.id.backup_text1);
            backupSizeText = findViewById(R.id.backup_text2);
            backupButton = findViewById(R.id.backup_backup_btn);

            // The button stays gray and unclickable until showAccountState enables it, so no
            // upload can start before the Drive client is ready.
            backupButton.setClickable(false);
            backupButton.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_120));

            periodicityLayout = findViewById(R.id.backup_linear_layout1);
            periodicityText = findViewById(R.id.backup_text5);
            int frequency = PreferencesHelper.getBackupPeriodicity(this);
            // Relies on the stored value being -1, 0 or 1, as onPeriodicitySelected writes it; for
            // example, stored 0 shows the daily label at index 1.
            periodicityText.setText(periodicityOptions[frequency + 1]);

            restoreLayout = findViewById(R.id.backup_linear_layout2);
            accountText = findViewById(R.id.backup_text7);

            periodicityLayout.setOnClickListener(this);
            backupButton.setOnClickListener(this);
            restoreLayout.setOnClickListener(this);

            // Get last backup information
            String date = PreferencesHelper.getLastBackupDate(this);
            String time = PreferencesHelper.getLastBackupTime(this);
            long size = PreferencesHelper.getLastBackupSize(this);
            String lastBackup = getString(R.string.last_backup) + ": " + date + " - " + time;
            // The size is the whole-megabyte count that onBackupUploaded saved.
            String lastBackupSize = getString(R.string.last_backup_size) + ": " + size + getString(R.string.megabytes);

            backupDateText.setText(lastBackup);
            backupSizeText.setText(lastBackupSize);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the step 1 spinner, then calls getDriveClient().a() and routes its completion to
     * onDriveConnected.
     */
    private void queryBackupFiles() {
        // Try to connect to Google Drive
        ProgressBarHelper.setUp(restoreStep1Progress);
        restoreStep1Progress.setVisibility(View.VISIBLE);
        restoreStep1Check.setVisibility(View.INVISIBLE);

        getDriveClient().a().a((OnCompleteListener<Void>) this::onDriveConnected);
    }

    /**
     * setCancelable(false) leaves the OK button as the only way out, so every confirmed restore
     * ends in a restart.
     */
    private void showBackupSuccessDialog() {
        // Show a dialog calling for an app restart after a restored timeline
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.backup_success))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Create a new Intent to restart the app
                        Intent mainActivity = new Intent(getApplicationContext(), IntroActivity.class);
                        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code
                        // 123456, so this launch uses a fresh one.
                        PendingIntent mainIntent = PendingIntent.getActivity(getApplicationContext(), 123456, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                        // The alarm is set 100 ms ahead and the process exits at once, so
                        // IntroActivity starts in a new process. Plain RTC does not wake a
                        // sleeping device, so the launch can wait until the device is awake.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mainIntent);
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .create();

        builder.show();
    }

    /**
     * Downloads the chosen backup and installs it as the Realm database file, driving the step 2
     * and step 3 rows. The contents are opened read-only. The continuation copies them and renames
     * the copy over the database. The task it returns is what the chained listeners observe, so an
     * exception thrown inside fails that task.
     */
    public void restoreFromDrive(final DriveFile file) {
        ProgressBarHelper.setUp(restoreStep2Progress);
        restoreStep2Progress.setVisibility(View.VISIBLE);
        restoreStep2Check.setVisibility(View.INVISIBLE);

        getDriveResourceClient().a(file, DriveFile.MODE_READ_ONLY)
                .a(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                        // task.d() gives the opened contents and b() gives its stream; the finally
                        // below closes that stream whether the copy succeeds or throws.
                        DriveContents contentsDownloaded = task.d();
                        InputStream inputStream = contentsDownloaded.b();

                        try {
                            // The backup is written beside the database file at the default Realm
                            // path and replaces it only once complete; the new data is read only
                            // after the restart in showBackupSuccessDialog.
                            File realmFile = new File(Realm.getDefaultInstance().getPath());
                            // Writing to a sibling file leaves the database untouched if the
                            // download breaks part way; for example, a path ending in
                            // default.realm gets default.realm.download beside it.
                            File downloadFile = new File(realmFile.getPath() + ".download");

                            try (OutputStream outputStream = new FileOutputStream(downloadFile)) {
                                ProgressBarHelper.setUp(restoreStep3Progress);
                                restoreStep3Progress.setVisibility(View.VISIBLE);
                                restoreStep3Check.setVisibility(View.INVISIBLE);

                                // Copies up to 4096 bytes per read until read returns -1; a
                                // 10,240-byte file takes reads of 4096, 4096 and 2048 bytes.
                                byte[] buffer = new byte[4 * 1024];
                                int read;

                                while ((read = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, read);
                                }

                                outputStream.flush();

                                // Step 2 turns green only after every byte has been written and
                                // flushed, while step 3 keeps spinning until the completion
                                // listener.
                                restoreStep2Progress.setVisibility(View.GONE);
                                restoreStep2Check.setVisibility(View.VISIBLE);
                                restoreStep2Text.setTextColor(getResources().getColor(R.color.green));
                                DrawableCompat.setTint(restoreStep2Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.green));
                                restoreStep2Bar.setBackgroundColor(getResources().getColor(R.color.green));

                            } catch (FileNotFoundException e) {
                                // A failed copy fails the task, so step 3 shows the failure.
                                throw e;
                            } catch (Exception e) {
                                throw e;
                            }
                            // renameTo reports failure by returning false rather than throwing, so
                            // the result is turned into an exception that fails the task.
                            if (!downloadFile.renameTo(realmFile)) {
                                throw new IOException("The backup could not replace the local data");
                            }
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached only after a successful rename; the task returned here becomes
                        // the result of the continuation.
                        return getDriveResourceClient().a(contentsDownloaded);
                    }
                })
                .a(new OnFailureListener() {
                    // Marks step 2 red, logs the cause and signs out.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        restoreStep2Progress.setVisibility(View.GONE);
                        restoreStep2Check.setVisibility(View.VISIBLE);
                        Log.e(logTag, "Unable to read contents", e);
                        restoreStep2Text.setTextColor(getResources().getColor(R.color.red));
                        restoreStep2Check.setImageResource(R.drawable.ic_close_black_24dp);
                        DrawableCompat.setTint(restoreStep2Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.red));
                        restoreStep2Bar.setBackgroundColor(getResources().getColor(R.color.red));

                        showMessage(getString(R.string.dialog_failed_to_load_data));

                        signOut();
                    }
                })
                .a(new OnCompleteListener<Void>() {
                    // Stops the step 3 spinner either way. When task.b() is true, it colors step 3
                    // and the final text green, records restore status 0, sets the two flags,
                    // resets both notification alarms and asks for a restart. Otherwise it colors
                    // them red and signs out.
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        restoreStep3Progress.setVisibility(View.GONE);
                        restoreStep3Check.setVisibility(View.VISIBLE);

                        if (task.b()) {
                            restoreStep3Text.setTextColor(getResources().getColor(R.color.green));
                            DrawableCompat.setTint(restoreStep3Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.green));
                            restoreStep3Bar.setBackgroundColor(getResources().getColor(R.color.green));
                            restoreFinalText.setTextColor(getResources().getColor(R.color.green));

                            PreferencesHelper.setRestoreStatus(getApplicationContext(), 0);

                            SharedPreferences preferences = getSharedPreferences("date", Context.MODE_PRIVATE);
                            preferences.edit().putBoolean("alreadySet", true).apply();
                            preferences.edit().putBoolean("needToUpdate", true).apply();

                            // Set plans times
                            DailyPlanReceiver planReceiver = new DailyPlanReceiver();
                            // The restored setup gets fixed times: the plan alarm at 10:00 and the
                            // summary alarm at 20:00, the same pair saved with
                            // setNotificationTimes.
                            Date morning = DateUtils.parseTime("10:00");
                            Date afternoon = DateUtils.parseTime("20:00");

                            PreferencesHelper.setNotificationTimes(MainBackupActivity.this, "10:00", "20:00");
                            planReceiver.setAlarm(getApplicationContext(), morning);

                            DailySummaryReceiver summaryReceiver = new DailySummaryReceiver();
                            summaryReceiver.setAlarm(getApplicationContext(), afternoon);

                            showBackupSuccessDialog();
                        } else {
                            restoreStep3Text.setTextColor(getResources().getColor(R.color.red));
                            restoreStep3Check.setImageResource(R.drawable.ic_close_black_24dp);
                            DrawableCompat.setTint(restoreStep3Check.getDrawable(), ContextCompat.getColor(MainBackupActivity.this, R.color.red));
                            restoreStep3Bar.setBackgroundColor(getResources().getColor(R.color.red));
                            restoreFinalText.setTextColor(getResources().getColor(R.color.red));

                            signOut();
                        }
                    }
                });
    }

    /**
     * Override of BaseDriveActivity's hook; both modes continue from here through
     * showAccountState.
     */
    @Override
    protected void onDriveClientReady() {
        showAccountState();
    }

    /**
     * Saves and shows the date, time and size of the upload. The size casts backupFileSize to long
     * and divides by 1024 twice with integer division: 3,500,000 bytes gives 3417, then 3, and
     * anything under 1,048,576 bytes shows 0.
     */
    @Override
    protected void onBackupUploaded() {
        showMessage(getString(R.string.file_created));

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        String date = DateUtils.formatCurrentDate(dateFormat);
        String time = timeFormat.format(calendar.getTime());
        long backupSize = (long) backupFileSize / 1024 / 1024;

        PreferencesHelper.setLastBackupDate(this, date);
        PreferencesHelper.setLastBackupTime(this, time);
        PreferencesHelper.setLastBackupSize(this, backupSize);

        String lastBackup = getString(R.string.last_backup) + ": " + date + " - " + time;
        String lastBackupSize = getString(R.string.last_backup_size) + ": " + backupSize + getString(R.string.megabytes);

        backupDateText.setText(lastBackup);
        backupSizeText.setText(lastBackupSize);
    }

    @Override
    public void onBackPressed() {
        // The reverse slide is applied after super so it replaces the default transition of the
        // finishing activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    /**
     * Only the three backup-screen views registered in bindViews send clicks here; restore mode
     * registers none.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup_backup_btn:
                // User wants to upload the database file
                uploadBackup();
                break;
            case R.id.backup_linear_layout1:
                // User is changing periodicity
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.select_an_option);
                // The chosen position goes to onPeriodicitySelected, which maps it to the stored
                // value.
                builder.setItems(periodicityOptions, this::onPeriodicitySelected);

                builder.show();
                break;
            case R.id.backup_linear_layout2:
                // User wants to restore the database file
                startRestore();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the extra matters; any value, even false, selects restore mode.
        cameFromIntro = getIntent().hasExtra("cameFromIntro");

        if (cameFromIntro) {
            setContentView(R.layout.activity_do_restore_timeline);
        } else {
            setContentView(R.layout.activity_do_backup);
            // Built before bindViews, which indexes this array when it shows the stored
            // periodicity.
            periodicityOptions = new CharSequence[]{getString(R.string.none), getString(R.string.time_daily), getString(R.string.time_weekly)};
        }

        // Both calls look up ids in the layout chosen above, so they must follow setContentView.
        setupToolbar();
        bindViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, finishes the activity and is reported as handled.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logScreen(this, cameFromIntro ? "Backup Restore" : "More - Backup");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

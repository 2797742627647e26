/*
 * Runs the backup screen. Once the base class reports a ready Drive client, it shows the signed-in
 * account and lists the backup files on Drive. It shows the first file's modified time and size,
 * or falls back to values kept in preferences. The backup button uploads the default Realm
 * database file: it creates a Drive file when none is known yet and otherwise updates the known
 * one by id. Upload progress arrives through progressChanged and is posted to the UI thread. The
 * periodicity dialog stores the chosen frequency and reschedules the backup alarm for 2:00 a.m.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.notifications.BackupReceiver;

import io.realm.Realm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Backup screen that signs in to Google Drive, shows the last backup's date and size, and uploads
 * the database file. It receives upload progress through progressChanged().
 */
public class BackupActivity extends BaseDriveActivity implements View.OnClickListener, MediaHttpUploaderProgressListener {

  /**
   * Dialog labels by position: 0 none, 1 daily, 2 weekly. The stored frequency is one less than
   * the position (-1, 0, 1). Only onCreate's create-layout branch fills this array.
   */
  private CharSequence[] periodicityOptions;
  private LinearLayout periodicityLayout;
  private LinearLayout accountLayout;
  private LinearLayout wifiLayout;
  private TextView uploadText;
  private TextView lastBackupText;
  private TextView lastBackupSizeText;
  private TextView accountText;
  private TextView periodicityText;
  private ContentLoadingProgressBar loadingBar;
  private Button backupButton;
  private ImageView wifiHelper;
  private Switch wifiSwitch;
  private String logTag = "EASY_STUDY";
  /**
   * True when the launching intent carries the cameFromIntro extra. It selects the restore layout
   * and the analytics screen name.
   */
  private boolean fromIntro;
  //note keeps track of the uploading file backup size to save locally
  private long backupSize = 0;
  //note file created by the app on google drive
  private File driveFile;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intro path shows the restore layout and leaves periodicityOptions unset. Every other
    // launch uses the create layout with its three labels.
    if (getIntent().hasExtra("cameFromIntro")) {
      fromIntro = true;
      setContentView(R.layout.activity_backup_restore);
    } else {
      setContentView(R.layout.activity_backup_create);
      periodicityOptions = new CharSequence[]{
          getString(R.string.none),
          getString(R.string.time_daily),
          getString(R.string.time_weekly),
      };
    }
    setupToolbar();
    // Must follow setContentView, because initViews looks up its views in whichever layout was
    // just chosen.
    initViews();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
    // Every menu item, including the up arrow enabled in setupToolbar, closes the screen. The base
    // class's finish adds the slide transition.
    finish();
    return true;
  }

  @Override
  public void onClick(final View v) {
    // Handle clicks for Views in parent Activity
    switch (v.getId()) {
      case R.id.backup_linear_layout1:
        showPeriodicityDialog();
        break;
      case R.id.backup_btn:
        startBackup();
        break;
      case R.id.backup_linear_layout2:
        // Tapping the account row reruns the base-class sign-in. That ends in onDriveReady, which
        // reloads the account name and the backup listing.
        signIn();
        break;
      default:
        //do nothing
    }
  }

  @Override
  public void progressChanged(final MediaHttpUploader uploader) {
    // Example: with 1.2 MB sent and backupSize at 3.4 MB, the text is the size label followed by
    // ": 1.2 MB/3.4 MB". The total is whatever backupSize holds when the callback fires.
    final String text = getString(R.string.last_backup_size)
        + ": " + Formatter.formatShortFileSize(this, uploader.getNumBytesUploaded())
        + "/" + Formatter.formatShortFileSize(this, backupSize);
    // View changes have to happen on the UI thread, so only the finished string is handed over to
    // it.
    runOnUiThread(() -> uploadText.setText(text));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
  }

  // region Parents' Methods
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The screen name follows the intro flag set in onCreate.
    AnalyticsHelper.setCurrentScreen(this, fromIntro ? "Backup Restore" : "More - Backup");
  }

  @Override
  protected void onDriveReady() {
    // The base class calls this after building the Drive client, and again after a successful
    // authorization resolution while awaitingAuthorization is set.
    showAccountName();
  }
  // endregion

  // region Init Views
  private void setupToolbar() {
    //noinspection ConstantConditions
    setSupportActionBar(findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  private void initViews() {
    loadingBar = findViewById(R.id.backup_small_loading);
    lastBackupText = findViewById(R.id.backup_text1);
    lastBackupSizeText = findViewById(R.id.backup_text2);
    uploadText = findViewById(R.id.backup_upload_text);
    backupButton = findViewById(R.id.backup_btn);
    // Starts disabled, because startBackup needs the Drive client. hideLoadingAndEnable turns it
    // on once the first listing in loadLastBackup completes.
    backupButton.setEnabled(false);
    uploadText.setVisibility(View.GONE);

    //periodicity
    periodicityLayout = findViewById(R.id.backup_linear_layout1);
    periodicityText = findViewById(R.id.backup_text5);

    //wifi
    wifiLayout = findViewById(R.id.backup_wifi_layout);
    wifiSwitch = findViewById(R.id.backup_wifi_switch);
    wifiHelper = findViewById(R.id.backup_wifi_helper);
    // The switch mirrors the stored Wi-Fi-only preference. Toggling it saves the new value and
    // fades the helper icon.
    wifiSwitch.setChecked(PreferencesHelper.isBackupWifiOnly(this));
    wifiSwitch.setOnCheckedChangeListener(
        (buttonView, isChecked) -> toggleWifiHelper(isChecked));
    wifiHelper.setOnClickListener((view) ->
        AppUtils.showSnackbar(view, R.string.snack_bakup_wifi_info));

    //set the stored periodicity
    int periodicity = PreferencesHelper.getBackupFrequency(this);
    // Stored frequency -1, 0 or 1 maps to label index 0, 1 or 2. For example, weekly (1) shows
    // periodicityOptions[2].
    periodicityText.setText(periodicityOptions[periodicity + 1]);
    // The Wi-Fi row applies only to scheduled backups, so it is hidden for frequency -1 (manual).
    if (periodicity >= 0) {
      wifiLayout.setVisibility(View.VISIBLE);
    } else {
      wifiLayout.setVisibility(View.GONE);
    }

    accountLayout = findViewById(R.id.backup_linear_layout2);
    accountText = findViewById(R.id.backup_text7);

    periodicityLayout.setOnClickListener(this);
    backupButton.setOnClickListener(this);
    accountLayout.setOnClickListener(this);
  }
  // endregion

  // region Backup Configuration
  private void showStoredBackupInfo() {
    // Reads the values updateLastBackupInfo saved on an earlier run. loadLastBackup falls back to
    // these when Drive gives no backup file.
    String backupDate = PreferencesHelper.getBackupDate(this);
    String backupTime = PreferencesHelper.getBackupTime(this);
    // This local shadows the backupSize field, so the field is left unchanged here.
    long backupSize = PreferencesHelper.getBackupSize(this);

    final String fullDate = getString(R.string.last_backup) + ": "
        + backupDate + " - " + backupTime;
    final String fullSize = getString(R.string.last_backup_size) + ": "
        + Formatter.formatShortFileSize(this, backupSize);
    lastBackupText.setText(fullDate);
    lastBackupSizeText.setText(fullSize);
  }

  //note handles errors thrown by async task
  private void handleBackupException(final Task<?> task,
      final boolean shouldSignIn) {
    // Tells the base class whether a successful resolution should run onDriveReady again. Loading
    // passes true; uploads pass false.
    awaitingAuthorization = shouldSignIn;
    Exception exception = task.getException();
    if (exception instanceof UserRecoverableAuthIOException) {
      // Opens the consent screen. Its result comes back through the base class's onActivityResult
      // under REQUEST_CODE_RESOLUTION.
      startActivityForResult(
          ((UserRecoverableAuthIOException) exception).getIntent(),
          REQUEST_CODE_RESOLUTION);
    } else if (exception instanceof SocketTimeoutException) {
      AppUtils.showToast(this,
          getString(R.string.dialog_failed_to_load_data));
    } else if (exception == null || !shouldSignIn) {
      //note exception will be null sometimes
      AppUtils.showToast(this,
          getString(R.string.backup_file_create_error));
    } else {
      // Reached only for a non-null error that is neither an auth nor a timeout error while
      // loading (shouldSignIn true). The screen closes after finishLater's delay.
      AppUtils.showToast(this, getString(R.string.google_drive_failed_connection));
      finishLater();
    }
  }

  private void showPeriodicityDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
    builder.setTitle(R.string.select_an_option);
    // which is the tapped label index: 0 manual, 1 daily, 2 weekly.
    builder.setItems(periodicityOptions, (dialog, which) -> {
      periodicityText.setText(periodicityOptions[which]);
      Calendar backupReceiverCal = Calendar.getInstance();
      // note if it's past 2:00 a.m. then call backup notification at 2:00 am the following day
      // or else call it today at 2:00 a.m.
      int hour = backupReceiverCal.get(Calendar.HOUR_OF_DAY);
      DateUtils.clearCalendarTime(backupReceiverCal);
      // Example: at 14:30 the hour is 14, so the date moves one day ahead. At 01:15 it stays on
      // today. Either way HOUR_OF_DAY is then set to 2.
      if (hour >= 2) {
        backupReceiverCal.add(Calendar.DATE, 1);
      }
      backupReceiverCal.set(Calendar.HOUR_OF_DAY, 2);

      //cancel the previous alarm
      BackupReceiver.cancelBackupAlarm(this);

      // Manual turns backups off, stores -1 and hides the Wi-Fi row. Unchecking the switch fires
      // its listener when it was checked, which also saves Wi-Fi-only as false.
      if (which == 0) {
        AnalyticsHelper.logEventWithParams(
            "config_backup_periodicity_changed",
            "System",
            "Backup periodicity was changed",
            new String[]{"periodicity", "manual"});

        PreferencesHelper.setBackupOn(this, false);
        PreferencesHelper.setBackupFrequency(this, -1);
        wifiLayout.setVisibility(View.GONE);
        wifiSwitch.setChecked(false);
      } else if (which == 1) {
        AnalyticsHelper.logEventWithParams(
            "config_backup_periodicity_changed",
            "System",
            "Backup periodicity was changed",
            new String[]{"periodicity", "daily"});

        PreferencesHelper.setBackupOn(this, true);
        // Daily and weekly schedule the same first alarm time and differ only in the stored
        // frequency, 0 or 1.
        BackupReceiver.scheduleBackupAlarm(
            this, backupReceiverCal.getTime());
        PreferencesHelper.setBackupFrequency(this, 0);
        wifiLayout.setVisibility(View.VISIBLE);
      } else if (which == 2) {
        AnalyticsHelper.logEventWithParams(
            "config_backup_periodicity_changed",
            "System",
            "Backup periodicity was changed",
            new String[]{"periodicity", "weekly"});

        PreferencesHelper.setBackupOn(this, true);
        BackupReceiver.scheduleBackupAlarm(
            this, backupReceiverCal.getTime());
        PreferencesHelper.setBackupFrequency(this, 1);
        wifiLayout.setVisibility(View.VISIBLE);
      }

      dialog.dismiss();
    });
    builder.show();
  }

  private void toggleWifiHelper(final boolean isChecked) {
    // Saves the preference first, then fades the icon over 1000 ms. Visibility changes only when
    // the fade ends, and INVISIBLE keeps the icon's space in the layout.
    PreferencesHelper.setBackupWifiOnly(this, isChecked);
    if (isChecked) {
      wifiHelper.animate()
          .alpha(1f)
          .setDuration(1000)
          .withEndAction(() -> wifiHelper.setVisibility(View.VISIBLE)).start();
    } else {
      wifiHelper.animate()
          .alpha(0f)
          .setDuration(1000)
          .withEndAction(() -> wifiHelper.setVisibility(View.INVISIBLE)).start();
    }
  }
  // endregion

  // region Backup Methods

  /**
   * Creates a new backup file on google drive or updates a existing one.
   */
  protected void startBackup() {
    // driveFile comes from loadLastBackup or from an earlier successful create. So the first
    // backup creates a file, and later ones overwrite that file by id.
    if (driveFile == null) {
      createBackupFile();
    } else {
      updateBackupFile();
    }
  }

  /**
   * Saves locally the date, time and size of the created backup to show it on the backup activity.
   *
   * @param date the backup date, may be null.
   */
  protected void updateLastBackupInfo(@Nullable final Date date) {

    // With a null date, both strings stay empty. Empty date and time are then saved, and the text
    // shows just the label and " - ".
    Calendar calendar = null;
    if (date != null) {
      calendar = Calendar.getInstance();
      calendar.setTime(date);
    }

    // Date
    final String dateStr = (calendar == null) ? "" :
        new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime());
    // Time
    final String timeStr = (calendar == null) ? "" :
        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());

    // Save
    PreferencesHelper.setBackupDate(this, dateStr);
    PreferencesHelper.setBackupTime(this, timeStr);
    // The size comes from the backupSize field, so each caller sets that field before calling
    // this.
    PreferencesHelper.setBackupSize(this, backupSize);

    // Show
    final String fullDate = getString(R.string.last_backup) + ": " + dateStr + " - " + timeStr;
    final String fullSize = getString(R.string.last_backup_size) + ": "
        + Formatter.formatShortFileSize(this, backupSize);
    lastBackupText.setText(fullDate);
    lastBackupSizeText.setText(fullSize);
  }

  //note retrieve google drive app properties to update ui in main thread
  protected void loadLastBackup() {
    // The completion listener below is bound to this activity, so it is removed if the activity
    // stops before the listing finishes.
    final Task<FileList> getFilesTask = getDriveService().listBackupFiles();
    showLoadingAndDisable();

    getFilesTask.addOnCompleteListener(this, task -> {
      hideLoadingAndEnable();
      if (task.isSuccessful()) {
        backupButton.setEnabled(true);
        FileList metadata = getFilesTask.getResult();

        // Treats the first file in the returned list as the backup. An empty list or a null first
        // entry falls through to the stored info.
        if (metadata != null && !metadata.getFiles().isEmpty()) {
          if (metadata.getFiles().get(0) != null) {
            File driveFile = metadata.getFiles().get(0);

            //set last backup date and size
            Date backupDate = new Date(driveFile.getModifiedTime().getValue());
            // Set before updateLastBackupInfo, which saves and shows this field.
            backupSize = driveFile.getSize();
            // Remembering the file makes the next startBackup update it instead of creating
            // another.
            this.driveFile = driveFile;

            updateLastBackupInfo(backupDate);
            // Returning skips the stored-info fallback at the end.
            return;
          }
        }

      } else if (task.getException() != null) {
        //should deal with authorization, api error and network error
        handleBackupException(task, true);
        return;
      }

      // Reached when the listing succeeds with no usable file, or fails without an exception.
      showStoredBackupInfo();
    });
  }

  private void createBackupFile() {
    FileInputStream fileInputStream = null;
    try {
      showLoadingAndDisable();
      uploadText.setVisibility(View.VISIBLE);
      // The source is the file at the default Realm instance's path.
      BackupFile fileContent = new BackupFile(Realm.getDefaultInstance().getPath());
      fileInputStream = new FileInputStream(fileContent);

      // Set before the upload starts, so progressChanged has a total to show from the first
      // callback.
      backupSize = fileContent.length();
      final Task<File> uploadTask = getDriveService()
          .uploadFileWithListener(fileContent, this);

      // Runs on the main thread. It is removed if the activity stops before the upload ends.
      uploadTask.addOnCompleteListener(this, task -> {
        hideLoadingAndEnable();
        uploadText.setVisibility(View.GONE);
        if (task.isSuccessful()) {
          final File file = task.getResult();
          AppUtils.showToast(this, getString(R.string.backup_file_created));
          // Records the local time at completion, not Drive's modified time. The next
          // loadLastBackup shows Drive's time instead.
          updateLastBackupInfo(Calendar.getInstance().getTime());
          driveFile = file;
        } else {
          // Clears the size of the failed upload.
          backupSize = 0;
          if (task.getException() != null) {
            //note to handle authorization, api and network errors
            handleBackupException(task, false);
          } else {
            AppUtils.showToast(this, getString(R.string.backup_file_create_error));
          }
        }
      });

    } catch (final FileNotFoundException e) {

      // No upload was started, so the loader is reset here rather than in a completion listener.
      backupSize = 0;
      hideLoadingAndEnable();

      Log.e(logTag, "Unable to create file", e);
      AppUtils.showToast(this, getString(R.string.backup_file_create_error));
      e.printStackTrace();
    } finally {
      // The stream only proves the file can be opened. It is closed right after the upload task
      // starts, and the task was given the file itself.
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (final IOException e) {
          backupSize = 0;
          e.printStackTrace();
          AppUtils.showToast(this, getString(R.string.backup_file_create_error));
        }
      }
    }
  }

  private void updateBackupFile() {
    FileInputStream fileInputStream = null;
    try {
      showLoadingAndDisable();
      uploadText.setVisibility(View.VISIBLE);
      // Same source file as createBackupFile.
      BackupFile backupFile = new BackupFile(Realm.getDefaultInstance().getPath());
      fileInputStream = new FileInputStream(backupFile);
      final Task<File> updateTask = getDriveService()
          .updateFileWithListener(driveFile.getId(), backupFile, this);

      updateTask.addOnCompleteListener(this, task -> {
        hideLoadingAndEnable();
        uploadText.setVisibility(View.GONE);
        if (task.isSuccessful()) {
          // The size is read from the local file only after success. Until then, progress text
          // uses the size loaded from Drive.
          backupSize = backupFile.length();
          // Keeps the metadata Drive returned for the updated file.
          driveFile = task.getResult();
          updateLastBackupInfo(Calendar.getInstance().getTime());
          AppUtils.showToast(this, getString(R.string.backup_file_created));
        } else if (task.getException() != null) {
          //note to handle authorization, api and network errors
          handleBackupException(task, false);
        } else {
          AppUtils.showToast(this, getString(R.string.backup_file_create_error));
        }
      });

    } catch (final FileNotFoundException e) {
      Log.e(logTag, "Unable to create file", e);
      AppUtils.showToast(this, getString(R.string.backup_file_create_error));
      e.printStackTrace();
      backupButton.setEnabled(true);
      hideLoadingAndEnable();
    } finally {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (final IOException e) {
          e.printStackTrace();
          AppUtils.showToast(this, getString(R.string.backup_file_create_error));
        }
      }
    }
  }

  private void showAccountName() {

    final String accountName =
        account.l();
    accountText.setText(accountName);

    // Every time the Drive client becomes ready, the backup listing is loaded again.
    loadLastBackup();
  }

  /**
   * Blocks every control that could start another Drive call or change settings while one runs.
   * Views are changed directly, so callers run on the UI thread.
   */
  private void showLoadingAndDisable() {
    if (loadingBar != null) {
      runOnUiThread(() -> loadingBar.show());
    }
    backupButton.setEnabled(false);
    periodicityLayout.setClickable(false);
    accountLayout.setClickable(false);
    wifiSwitch.setClickable(false);
  }

  /**
   * Undoes showLoadingAndDisable. Each completion and failure path above calls it.
   */
  private void hideLoadingAndEnable() {
    if (loadingBar != null) {
      runOnUiThread(() -> loadingBar.hide());
    }
    backupButton.setEnabled(true);
    periodicityLayout.setClickable(true);
    accountLayout.setClickable(true);
    wifiSwitch.setClickable(true);
  }
  // endregion
}

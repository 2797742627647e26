/*
 * Backs up the local Realm data to the Drive app data folder as a background job. onStartJob
 * stores the job parameters and calls signInAndBackup, which uses the last signed-in account or a
 * silent sign-in. initDriveService then builds the Drive client, and checkExistingBackup lists the
 * backups. uploadBackup updates the newest one if it exists, or otherwise creates one. Results are
 * reported through notifyResult or notifySuccess, which pass a BackupStatus to BackupReceiver and
 * end the job. The fields carry state across these asynchronous callbacks, so the steps must run
 * in this order.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.notifications.BackupReceiver;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import io.realm.Realm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduledBackup extends JobService {

    /**
     * Set by initDriveService, so every Drive call shown comes after it.
     */
    private DriveBackupClient driveService;
    private GoogleSignInAccount account;
    /**
     * Size in bytes that saveLastBackupTime writes to preferences. It is taken from the Drive
     * listing, then from the local file when a backup is created or updated, and it is reset to 0
     * when creation fails.
     */
    private long lastBackupSize = 0;
    /**
     * Drive metadata of the backup to update: the newest listed file, or the file returned by the
     * latest create or update. Null makes uploadBackup create a new file.
     */
    private File backupFile;
    /**
     * Kept from onStartJob so the notify methods can pass it to jobFinished.
     */
    private JobParameters jobParameters;

    /**
     * Uploads the local Realm data as a new Drive backup
     * and keeps its size read by File.length().
     */
    private void createDriveBackup() {
        BackupFile backupFile = new BackupFile(Realm.getDefaultInstance().getPath());
        // Opening the stream turns a missing Realm file into a FileNotFoundException, which is
        // reported as FAILURE before any upload starts.
        try (FileInputStream fileInputStream = new FileInputStream(backupFile)) {
            // Upload file to Google Drive:
            lastBackupSize = backupFile.length();
            Task<File> getUploadTask = driveService.uploadFile(backupFile);
            getUploadTask.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    File uploadedFile = task.getResult();
                    saveLastBackupTime(Calendar.getInstance().getTime());
                    this.backupFile = uploadedFile;
                    notifySuccess();
                } else {
                    lastBackupSize = 0;
                    if (task.getException() != null) {
                        notifyError(task.getException());
                    } else {
                        notifyResult(BackupStatus.FAILURE);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            lastBackupSize = 0;
            notifyResult(BackupStatus.FAILURE);
        } catch (IOException e) {
            lastBackupSize = 0;
            notifyError(e);
        }
    }

    /**
     * Schedules the backup job to run after a short delay.
     * @param context application context
     */
    public static void schedule(Context context) {
        ComponentName serviceName = new ComponentName(context, ScheduledBackup.class);
        // Every backup uses job id 0, so scheduling again replaces a pending backup job instead of
        // adding another.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);

        // The job runs no sooner than 5000 ms after scheduling; no network or other constraint is
        // set.
        builder.setMinimumLatency(5000);

        // Schedule our job with the job scheduler
        JobScheduler jobScheduler = ContextCompat.getSystemService(context, JobScheduler.class);

        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        } else {
            BackupReceiver.handleBackupResult(context, BackupStatus.FAILURE);
        }
    }

    /**
     * Builds a Drive client from an OAuth2 credential for the drive.file and drive.appdata scopes
     * of the signed-in account, then continues the chain with checkExistingBackup.
     */
    private void initDriveService(final GoogleSignInAccount signedInAccount) {
        String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";
        String APP_DATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata";

        List<String> scopes = new ArrayList<>(Arrays.asList(DRIVE_SCOPE, APP_DATA_SCOPE));

        // Use the authenticated account to sign in to the Drive service
        account = signedInAccount;
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(this, scopes);

        credential.setSelectedAccount(signedInAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();

        driveService = new DriveBackupClient(googleDriveService);

        checkExistingBackup();
    }

    private void notifyResult(BackupStatus status) {
        BackupReceiver.handleBackupResult(this, status);
        // Reschedule is false, so the scheduler doesn't retry a failed backup.
        jobFinished(jobParameters, false);
    }

    /**
     * Maps UserRecoverableAuthIOException to AUTHORIZATION_FAILED and a socket timeout to NO_INTERNET; every other exception
     * becomes FAILURE.
     */
    private void notifyError(Exception e) {
        BackupStatus result;
        if (e instanceof UserRecoverableAuthIOException) {
            result = BackupStatus.AUTHORIZATION_FAILED;
        } else if (e instanceof SocketTimeoutException) {
            result = BackupStatus.NO_INTERNET;
        } else {
            result = BackupStatus.FAILURE;
        }

        notifyResult(result);
    }

    private void notifySuccess() {
        BackupReceiver.handleBackupResult(this, BackupStatus.SUCCESS);
        jobFinished(jobParameters, false);
    }

    /**
     * Replaces the existing Drive backup with the local Realm data
     * and keeps its size read by File.length().
     */
    private void updateDriveBackup() {
        BackupFile backupFile = new BackupFile(Realm.getDefaultInstance().getPath());
        try (FileInputStream fileInputStream = new FileInputStream(backupFile)) {
            Task<File> getUploadTask;
            // The target id comes from checkExistingBackup or from the previous upload, so a run
            // rewrites that file's contents instead of adding a new file.
            getUploadTask = driveService.updateFile(this.backupFile.getId(), backupFile);

            getUploadTask.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Unlike in createDriveBackup, the size is read only after success, so a
                    // failed update keeps the size from the Drive listing.
                    lastBackupSize = backupFile.length();
                    this.backupFile = task.getResult();
                    saveLastBackupTime(Calendar.getInstance().getTime());
                    notifySuccess();
                } else {
                    if (task.getException() != null) {
                        notifyError(task.getException());
                    } else {
                        notifyResult(BackupStatus.FAILURE);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            notifyResult(BackupStatus.FAILURE);
        } catch (IOException e) {
            notifyResult(BackupStatus.FAILURE);
        }
    }

    /**
     * Creates a new Drive backup if none is known yet, or updates the existing one.
     */
    protected void uploadBackup() {
        if (this.backupFile == null) {
            createDriveBackup();
        } else {
            updateDriveBackup();
        }
    }

    /**
     * Stores the backup date, time and lastBackupSize in preferences. The date text comes from
     * DateUtils.formatToday with the dd/MM/yyyy pattern, and the HH:mm time is formatted from the
     * argument. A null argument stores empty date and time strings but still stores the size.
     */
    protected void saveLastBackupTime(Date date) {
        Calendar calendar = null;

        if (date != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }

        String lastDate = "";
        if (calendar != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            lastDate = DateUtils.formatToday(format);
        }

        String lastTime = "";
        if (calendar != null) {
            SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            lastTime = mdformat.format(calendar.getTime());
        }

        PreferencesHelper.setBackupDate(this, lastDate);
        PreferencesHelper.setBackupTime(this, lastTime);
        PreferencesHelper.setBackupSize(this, lastBackupSize);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        signInAndBackup();

        // Sign-in and upload continue asynchronously after this returns, so the job stays running
        // until the reported outcome calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // jobFinished is called.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void signInAndBackup() {
        Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope APP_DATA_SCOPE = new Scope("https://www.googleapis.com/auth/drive.appdata");

        account =
                GoogleSignIn.getLastSignedInAccount(this);
        // Silent sign-in is tried when no account is remembered or the account lacks either Drive
        // scope. A job has no UI, so a sign-in that needs the user ends the run with
        // SIGN_IN_FAILED.
        if (account == null || !account.getGrantedScopes().containsAll(Arrays.asList(DRIVE_SCOPE, APP_DATA_SCOPE))) {
            // Sign in to google:
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            optionsBuilder.requestScopes(DRIVE_SCOPE, APP_DATA_SCOPE);
            optionsBuilder.c();
            optionsBuilder.b();
            optionsBuilder.d(getString(R.string.drive_client_id));
            GoogleSignInOptions GOOGLE_SIGN_IN_OPTIONS = optionsBuilder.build();

            // Tries the sign in silently
            GoogleSignIn.getClient(this, GOOGLE_SIGN_IN_OPTIONS).silentSignIn().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    initDriveService(task.getResult());
                } else {
                    Log.e("ScheduledBackup", "Google Sign-in failed.");
                    notifyResult(BackupStatus.SIGN_IN_FAILED);
                }
            });
        } else {
            initDriveService(account);
        }
    }

    protected void checkExistingBackup() {
        final Task<FileList> getFile = driveService.listBackupFiles();
        // The listing is ordered by modified time, newest first, so index 0 becomes the update
        // target along with its Drive size. With an empty list backupFile stays as it was, and
        // uploadBackup creates a new file.
        getFile.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                FileList backupFiles = getFile.getResult();
                if (backupFiles != null && !backupFiles.getFiles().isEmpty()) {

                    if (backupFiles.getFiles().get(0) != null) {
                        File backup = backupFiles.getFiles().get(0);
                        lastBackupSize = backup.getSize();
                        this.backupFile = backup;
                    }
                }

                uploadBackup();
            } else {
                if (task.getException() != null) {
                    notifyError(task.getException());
                } else {
                    notifyResult(BackupStatus.FAILURE);
                }
            }
        });
    }
}

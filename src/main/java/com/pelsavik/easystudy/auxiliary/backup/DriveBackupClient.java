package com.pelsavik.easystudy.auxiliary.backup;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import b.c.c.a.b.e.c_2;
import b.c.c.a.b.e.d_2;
import b.c.c.a.b.f.b_2;
import b.c.c.b.a.a_2;

import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Client with the Google Drive operations used for backups.
 */
public class DriveBackupClient {
    /**
     * Single-thread executor used for asynchronous operations.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Drive service associated with the app.
     */
    private final a_2 driveService;

    /**
     * Creates a new Drive client using the given Drive service.
     */
    public DriveBackupClient(a_2 googleDriveService) {
        driveService = googleDriveService;
    }

    /**
     * Uploads the backup file to the app data folder and returns its metadata.
     */
    public Task<b.c.c.b.a.c.a_2> uploadFile(final BackupFile backupFile) {
        return Tasks.call(executor, () -> {
            b.c.c.a.c.g fileContent = new b.c.c.a.c.g("application/octet-stream", backupFile);

            // Metadata of the file
            b.c.c.b.a.c.a_2 metadata = new b.c.c.b.a.c.a_2();
            metadata.w(Collections.singletonList("appDataFolder"));
            metadata.u("application/octet-stream");
            metadata.v("default.realm");

            b_2 request = driveService.m().a(metadata, fileContent);
            c_2 uploader = request.s();
            // Uploads in 256 KiB chunks. The same chunk size is used by every upload and update
            // method here.
            uploader.l(256 * 1024);
            uploader.n(false);
            uploader.m(false);

            // Do the upload:
            return (b.c.c.b.a.c.a_2) request.h();
        });
    }

    /**
     * Uploads the backup file to the app data folder, with the given listener
     * set on the uploader, and returns its metadata.
     */
    public Task<b.c.c.b.a.c.a_2> uploadFileWithListener(final BackupFile backupFile, final d_2 listener) {
        return Tasks.call(executor, () -> {
            b.c.c.a.c.g fileContent = new b.c.c.a.c.g("application/octet-stream", backupFile);

            // Metadata of the file
            b.c.c.b.a.c.a_2 metadata = new b.c.c.b.a.c.a_2();
            metadata.w(Collections.singletonList("appDataFolder"));
            metadata.u("application/octet-stream");
            metadata.v("default.realm");

            b_2 request = driveService.m().a(metadata, fileContent);
            c_2 uploader = request.s();
            uploader.l(256 * 1024);
            uploader.n(false);
            uploader.m(false);
            // Add the listener:
            uploader.r(listener);

            // Do the upload:
            return (b.c.c.b.a.c.a_2) request.h();
        });
    }

    /**
     * Retrieves the Realm backup files in the app data folder, newest first.
     */
    public Task<b.c.c.b.a.c.b_2> listBackupFiles() {
        return Tasks.call(executor, () -> {
            a_2.b_2.c_2 list = driveService.m().c();
            // Newest first; callers rely on index 0 being the latest backup. Only files in
            // appDataFolder whose name contains ".realm" are listed.
            list.I("modifiedTime desc");
            list.K("name contains '.realm'");
            list.M("appDataFolder");
            // Only id, name, modifiedTime and size are requested, so other metadata fields stay
            // empty.
            return list.H("files(id, name, modifiedTime, size)").h();
        });
    }

    /**
     * Writes the contents of the file with the given id to the given stream.
     */
    public Task<Void> downloadFile(final String fileId, final OutputStream outputStream) {
        return Tasks.call(executor, () -> {
            // Blocks on the single executor thread, so Drive calls run one after another. The
            // stream is neither flushed nor closed here; the caller owns it.
            driveService.m().b(fileId).k(outputStream);
            return null;
        });
    }

    /**
     * Replaces the contents of the file with the given id by the backup file.
     */
    public Task<b.c.c.b.a.c.a_2> updateFile(final String fileID, final BackupFile backupFile) {
        return Tasks.call(executor, () -> {
            // Empty metadata changes only the file content and keeps the existing name and
            // parents.
            b.c.c.b.a.c.a_2 emptyFile = new b.c.c.b.a.c.a_2();
            b.c.c.a.c.g fileContent = new b.c.c.a.c.g("application/octet-stream", backupFile);
            b_2 request = driveService.m().d(fileID, emptyFile, fileContent);
            c_2 uploader = request.s();
            uploader.n(false);
            uploader.l(256 * 1024);
            uploader.m(false);
            return (b.c.c.b.a.c.a_2) request.h();
        });
    }

    /**
     * Replaces the contents of the file with the given id by the backup file,
     * with the given listener set on the uploader.
     */
    public Task<b.c.c.b.a.c.a_2> updateFileWithListener(final String fileID, final BackupFile backupFile, final d_2 listener) {
        return Tasks.call(executor, () -> {
            b.c.c.b.a.c.a_2 emptyFile = new b.c.c.b.a.c.a_2();
            b.c.c.a.c.g fileContent = new b.c.c.a.c.g("application/octet-stream", backupFile);
            b_2 request = driveService.m().d(fileID, emptyFile, fileContent);
            c_2 uploader = request.s();
            uploader.n(false);
            uploader.l(256 * 1024);
            uploader.m(false);
            // Set the listener:
            uploader.r(listener);
            return (b.c.c.b.a.c.a_2) request.h();
        });
    }
}

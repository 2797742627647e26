package com.pelsavik.easystudy.auxiliary.backup;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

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
    private final Drive driveService;

    /**
     * Creates a new Drive client using the given Drive service.
     */
    public DriveBackupClient(Drive googleDriveService) {
        driveService = googleDriveService;
    }

    /**
     * Uploads the backup file to the app data folder and returns its metadata.
     */
    public Task<File> uploadFile(final BackupFile backupFile) {
        return Tasks.call(executor, () -> {
            FileContent fileContent = new FileContent("application/octet-stream", backupFile);

            // Metadata of the file
            File metadata = new File();
            metadata.setParents(Collections.singletonList("appDataFolder"));
            metadata.setMimeType("application/octet-stream");
            metadata.setName("default.realm");

            AbstractGoogleClientRequest<File> request = driveService.files().create(metadata, fileContent);
            MediaHttpUploader uploader = request.getMediaHttpUploader();
            // Uploads in 256 KiB chunks. The same chunk size is used by every upload and update
            // method here.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setDirectUploadEnabled(false);
            uploader.setDisableGZipContent(false);

            // Do the upload:
            return request.execute();
        });
    }

    /**
     * Uploads the backup file to the app data folder, with the given listener
     * set on the uploader, and returns its metadata.
     */
    public Task<File> uploadFileWithListener(final BackupFile backupFile, final MediaHttpUploaderProgressListener listener) {
        return Tasks.call(executor, () -> {
            FileContent fileContent = new FileContent("application/octet-stream", backupFile);

            // Metadata of the file
            File metadata = new File();
            metadata.setParents(Collections.singletonList("appDataFolder"));
            metadata.setMimeType("application/octet-stream");
            metadata.setName("default.realm");

            AbstractGoogleClientRequest<File> request = driveService.files().create(metadata, fileContent);
            MediaHttpUploader uploader = request.getMediaHttpUploader();
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setDirectUploadEnabled(false);
            uploader.setDisableGZipContent(false);
            // Add the listener:
            uploader.setProgressListener(listener);

            // Do the upload:
            return request.execute();
        });
    }

    /**
     * Retrieves the Realm backup files in the app data folder, newest first.
     */
    public Task<FileList> listBackupFiles() {
        return Tasks.call(executor, () -> {
            Drive.Files.List list = driveService.files().list();
            // Newest first; callers rely on index 0 being the latest backup. Only files in
            // appDataFolder whose name contains ".realm" are listed.
            list.setOrderBy("modifiedTime desc");
            list.setQ("name contains '.realm'");
            list.setSpaces("appDataFolder");
            // Only id, name, modifiedTime and size are requested, so other metadata fields stay
            // empty.
            return list.setFields("files(id, name, modifiedTime, size)").execute();
        });
    }

    /**
     * Writes the contents of the file with the given id to the given stream.
     */
    public Task<Void> downloadFile(final String fileId, final OutputStream outputStream) {
        return Tasks.call(executor, () -> {
            // Blocks on the single executor thread, so Drive calls run one after another. The
            // stream is neither flushed nor closed here; the caller owns it.
            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            return null;
        });
    }

    /**
     * Replaces the contents of the file with the given id by the backup file.
     */
    public Task<File> updateFile(final String fileID, final BackupFile backupFile) {
        return Tasks.call(executor, () -> {
            // Empty metadata changes only the file content and keeps the existing name and
            // parents.
            File emptyFile = new File();
            FileContent fileContent = new FileContent("application/octet-stream", backupFile);
            AbstractGoogleClientRequest<File> request = driveService.files().update(fileID, emptyFile, fileContent);
            MediaHttpUploader uploader = request.getMediaHttpUploader();
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setDisableGZipContent(false);
            return request.execute();
        });
    }

    /**
     * Replaces the contents of the file with the given id by the backup file,
     * with the given listener set on the uploader.
     */
    public Task<File> updateFileWithListener(final String fileID, final BackupFile backupFile, final MediaHttpUploaderProgressListener listener) {
        return Tasks.call(executor, () -> {
            File emptyFile = new File();
            FileContent fileContent = new FileContent("application/octet-stream", backupFile);
            AbstractGoogleClientRequest<File> request = driveService.files().update(fileID, emptyFile, fileContent);
            MediaHttpUploader uploader = request.getMediaHttpUploader();
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setDisableGZipContent(false);
            // Set the listener:
            uploader.setProgressListener(listener);
            return request.execute();
        });
    }
}

/*
 * Replaces the content and name of an existing Drive file, identified by fileId, with a local zip.
 * It uses the owner's driveService, so initDriveService must have run, and it reports chunk
 * progress through the owner's UploadProgressListener and callback. call blocks until the upload
 * ends, then returns the file id or throws IOException.
 */
package app.drive;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public class UploadCallable implements Callable<String> {

    public final DriveBackupManager owner;
    public final String fileName;
    public final String zipPath;
    public final String fileId;

    public UploadCallable(DriveBackupManager owner, String fileName, String zipPath, String fileId) {
        this.owner = owner;
        this.fileName = fileName;
        this.zipPath = zipPath;
        this.fileId = fileId;
    }

    @Override
    public String call() throws IOException {
        File metadata = new File();
        metadata.setName(fileName);

        java.io.File file = new java.io.File(zipPath);

        FileContent mediaContent = new FileContent("application/zip", file);
        AbstractGoogleClientRequest<File> updateFile;
        // An update sets only the fields given in metadata, here the name, so the file's parents
        // stay unchanged.
        updateFile = owner.driveService.files().update(fileId, metadata, mediaContent);

        // chunk size: a hundredth of the file, at least 256 KB
        long chunkSize = MediaHttpUploader.MINIMUM_CHUNK_SIZE;

        // Same sizing as uploadBackup: a 50,000,000-byte file gives 500,000, which is rounded down
        // to 262,144.
        long possible = file.length() / 100;

        if (possible > chunkSize) {
            chunkSize = possible;
        }
        // rounded down to whole 256 KB steps, the only sizes the resumable upload takes
        chunkSize -= chunkSize % MediaHttpUploader.MINIMUM_CHUNK_SIZE;

        MediaHttpUploader uploader = updateFile.getMediaHttpUploader();

        uploader.setChunkSize((int) chunkSize);
        uploader.setProgressListener(owner.new UploadProgressListener());

        // Blocks until the last chunk is sent, and the progress listener fires on this thread
        // along the way.
        File googleFile = updateFile.execute();

        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return googleFile.getId();
    }
}

package app.drive;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Restores the newest listed backup: downloads it to backupDir + "CameraScanner_backup.zip" (the
 * folder BackUpService zips into when none is set) on a new single-thread executor, then unpacks
 * it with BackupRestoreTask. No backup, or a failed download, is reported as a failed restore
 * (code 0).
 */
public class ListFilesSuccessListener implements OnSuccessListener<List<File>> {

    public final DriveBackupManager owner;

    public ListFilesSuccessListener(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(List<File> files) {
        // A null or empty list means no backup exists; it is reported as failure code 0.
        if (files == null || files.isEmpty()) {
            if (owner.callback != null) {
                owner.callback.onProgress(0, 0);
            }
            return;
        }
        if (owner.backupDir == null) {
            // The path ends in a slash because the zip name is appended directly below.
            owner.backupDir = owner.context.getExternalFilesDir("").getPath() + "/Download/";
        }
        // Only the first file, the newest by the listing's modifiedTime order, is restored.
        final String fileId = files.get(0).getId();
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new java.io.File(owner.backupDir).mkdirs();
                    // An existing zip with this name is overwritten.
                    OutputStream out = new FileOutputStream(owner.backupDir + "CameraScanner_backup" + ".zip");
                    try {
                        owner.driveService.files().get(fileId).executeMediaAndDownloadTo(out);
                    } finally {
                        // The stream is closed even when the download throws, before the catch
                        // reports failure.
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (owner.callback != null) {
                        owner.callback.onProgress(0, 0);
                    }
                    return;
                }
                // Unpacking starts only after a complete download and runs on this same executor
                // thread.
                new BackupRestoreTask(owner).run();
            }
        });
    }
}

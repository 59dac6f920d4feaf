package app.drive;

import app.filemenu.FileUtil;
import app.filemenu.ZipUtils;

import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the backup zip from backupDir into the app's external files folder, reporting progress
 * codes.
 */
public class BackupRestoreTask implements Runnable{

    public final DriveBackupManager owner;

    public BackupRestoreTask(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        //if restore enabled
        //delete previous files

        try {
            String zipFile = owner.backupDir + "CameraScanner_backup" + ".zip";

            int totalFiles = 0;

            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry zipEntry;

            // count the files in the backup
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    totalFiles++;
                }
            }

            zis.close();

            // The old restore folder is cleared only once the archive has been read, just before
            // unpacking, so a missing or unreadable backup leaves it as it was.
            if (owner.restoreEnabled) {
                FileUtil.deletePath(owner.context, owner.restoreDir);
            }

            if (owner.callback != null) {
                owner.callback.onProgress(12, totalFiles);
            }

            ZipUtils.unzipFile(owner.backupDir + "CameraScanner_backup" + ".zip", owner.context.getExternalFilesDir("").getPath(), owner.callback);

            //delete zip
            String deleteZip = owner.backupDir + "CameraScanner_backup" + ".zip";
            java.io.File backupFile = new java.io.File(deleteZip);

            if (backupFile.exists()) {
                // The zip is removed only after a successful unzip; code 10 signals completion and
                // code 0 any failure.
                backupFile.delete();
            }

            if (owner.callback != null) {
                owner.callback.onProgress(10, 0);
            }

        }catch (Exception e)
        {
            e.printStackTrace();

            if (owner.callback != null) {
                owner.callback.onProgress(0, 0);
            }
        }

    }
}

package app.drive;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lists the backups ("CameraScanner_backup" files, newest first) in the signed-in user's Drive
 * into owner.pendingFiles; the Drive service is set up from the last signed-in account first when
 * it is not yet.
 */
public class ListFilesCallable implements Callable<List<File>> {

    public final DriveBackupManager owner;

    public ListFilesCallable(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public List<File> call() throws IOException {
        // Drive is set up only when not already built. The account comes from the last Google
        // sign-in on this device.
        if (owner.driveService == null) {
            owner.initDriveService(GoogleSignIn.getLastSignedInAccount(owner.context));
        }
        // Only id, name and modifiedTime are requested. The newest match comes first, and
        // ListFilesSuccessListener restores index 0.
        FileList result = owner.driveService.files().list()
                .setQ("name = 'CameraScanner_backup' and trashed = false")
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id, name, modifiedTime)")
                .execute();
        // Results are appended to pendingFiles, which is also returned, so earlier contents stay
        // ahead of these.
        owner.pendingFiles.addAll(result.getFiles());
        return owner.pendingFiles;
    }
}

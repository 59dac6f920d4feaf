package app.drive;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failed listing of the Drive backups ends the restore: it is logged and reported as a failed
 * restore (code 0).
 */
public class ListFilesFailureListener implements OnFailureListener {

    public final DriveBackupManager owner;

    public ListFilesFailureListener(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        Log.v("mtest", "eeee" + e.toString());
        // Code 0 marks a failed restore. Nothing is reported when no callback is set.
        if (owner.callback != null) {
            owner.callback.onProgress(0, 0);
        }
    }
}

/*
 * Logs a failed upload task at verbose level, then tells the manager's listener the run did not
 * finish successfully, when a listener is set.
 */
package app.drive;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class UploadFailureLogger implements OnFailureListener{

    public final DriveBackupManager owner;

    public UploadFailureLogger(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        Log.v("mtest","eeee"+e.toString());
        if(owner.callback!=null) {
            owner.callback.onFinished(false);
        }
    }
}

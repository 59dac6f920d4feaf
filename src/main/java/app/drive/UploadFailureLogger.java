package app.drive;

import android.util.Log;

/**
 * Failure listener that logs the error and reports onFinished(false).
 */
public class UploadFailureLogger implements d.f.b.b.p.d_2{

    public final DriveBackupManager owner;

    public UploadFailureLogger(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void b(Exception e) {
        Log.v("mtest","eeee"+e.toString());
        if(owner.callback!=null) {
            owner.callback.onFinished(false);
        }
    }
}

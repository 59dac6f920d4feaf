/*
 * Turns a failed Play services task into a negative result on the manager's listener, with no
 * account name, when a listener is set.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

public class BackupFailureHandler implements OnFailureListener{

    public final DriveBackupManager owner;

    public BackupFailureHandler(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        if(owner.callback!=null) {
            owner.callback.onResult(false, null);
        }
    }
}

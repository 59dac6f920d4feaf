/*
 * A success listener that ignores its result; the manager passed to the constructor is not kept.
 */
package app.drive;

import com.google.android.gms.tasks.OnSuccessListener;

public class NoopSuccessListener implements OnSuccessListener<Object>{

    public NoopSuccessListener(DriveBackupManager driveBackupManager) {
    }

    @Override
    public void onSuccess(Object result) {

    }
}

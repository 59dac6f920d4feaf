package app.drive;

/**
 * Reports a failed task as onResult(false, null).
 */
public class BackupFailureHandler implements d.f.b.b.p.d_2{

    public final DriveBackupManager owner;

    public BackupFailureHandler(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void b(Exception e) {
        if(owner.callback!=null) {
            owner.callback.onResult(false, null);
        }
    }
}

package app.drive;

/**
 * Success listener that intentionally does nothing.
 */
public class NoopSuccessListener implements d.f.b.b.p.e_2{

    public NoopSuccessListener(DriveBackupManager driveBackupManager) {
    }

    @Override
    public void a(Object result) {

    }
}

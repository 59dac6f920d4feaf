package app.drive.listener;

/**
 * Progress of a Drive backup or restore, told to the screen or service that started it
 * (DriveBackupManager.callback; ZipUtils.unzipFile reports through it too).
 */
public interface ProgressListener {

    /**
     * A step with its value: 3 = upload percent, 4 = upload done, 12 = number of files in the
     * backup being restored, 13 = files restored so far, 10 = restore done, 0 = restore failed.
     */
    void onProgress(int code, int value);

    /**
     * Outcome of a sign-in (with the account's e-mail) or of a Drive task that failed.
     */
    void onResult(boolean success, String accountName);

    /**
     * End of an upload; false when it failed.
     */
    void onFinished(boolean success);
}

package app.listener;

import android.app.AlertDialog;
import android.view.View;

import com.jaldetor.camscan.ui.activity.BackUpActivity;

/**
 * Closes the dialog, then starts a backup with false as its flag: Drive when the backup type is 1,
 * otherwise the other backup path.
 */
public class BackUpNegativeListener implements View.OnClickListener {
    public final BackUpActivity activity;
    public final AlertDialog dialog;

    public BackUpNegativeListener(BackUpActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.cancel();
        if (activity.prefs.getBackupMethod() == 1) {
            activity.startDriveBackup(false);
        } else {
            activity.startBackup(0, false);
        }
    }
}

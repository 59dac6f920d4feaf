/*
 * Closes the dialog, then starts a backup with true as its flag: Drive backup when the backup
 * method is 1, otherwise startBackup with mode 0; BackUpNegativeListener does the same with false.
 */
package app.listener;

import android.app.AlertDialog;
import android.view.View;

import com.jaldetor.camscan.ui.activity.BackUpActivity;

public class BackUpPositiveListener implements View.OnClickListener {
    public final BackUpActivity activity;
    public final AlertDialog dialog;

    public BackUpPositiveListener(BackUpActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.cancel();
        if (activity.prefs.getBackupMethod() == 1) {
            activity.startDriveBackup(true);
        } else {
            activity.startBackup(0, true);
        }
    }
}

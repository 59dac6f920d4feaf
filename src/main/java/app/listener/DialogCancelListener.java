/*
 * Cancels the dialog it was built with when the clicked view is tapped; nothing else on the backup
 * screen changes.
 */
package app.listener;

import android.app.AlertDialog;
import android.view.View;

import com.jaldetor.camscan.ui.activity.BackUpActivity;

public class DialogCancelListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DialogCancelListener(BackUpActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.cancel();
    }
}

/*
 * Cancels the dialog whose button was pressed; it serves as the Cancel button of the signature
 * delete confirmation.
 */
package app.listener;

import android.content.DialogInterface;

import com.jaldetor.camscan.ui.activity.Signature_MergeActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(Signature_MergeActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

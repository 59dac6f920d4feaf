/*
 * Turns a click in a signature's option dialog into a delete confirmation: the option dialog is
 * dismissed, then a new dialog asks to delete, with Delete passing the same position to
 * DeleteSignatureConfirmListener and Cancel only cancelling.
 */
package app.listener;

import android.app.AlertDialog;
import android.view.View;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.Signature_MergeActivity;

public class DeleteSignatureClickListener implements View.OnClickListener {
    public final Signature_MergeActivity.SignatureMergeListener owner;
    public final AlertDialog dialog;
    public final int position;

    public DeleteSignatureClickListener(Signature_MergeActivity.SignatureMergeListener owner, AlertDialog dialog,
                                        int position) {
        this.owner = owner;
        this.dialog = dialog;
        // Index into the activity's signature list, fixed when the option dialog was built.
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so only the confirmation dialog stays on screen.
        dialog.dismiss();
        Signature_MergeActivity activity = owner.activity;
        String message
                = activity.getResources().getString(R.string.deletesignature);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getResources().getString(R.string.action_delete),
                        new DeleteSignatureConfirmListener(activity, position))
                .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel),
                        new CancelDialogListener(activity))
                .create()
                .show();
    }
}

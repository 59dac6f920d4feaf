/*
 * On confirmation, deletes the signature's image file, drops its entry from the list and refreshes
 * the adapter. If the removed signature was the selected one, the preview is cleared when none
 * remain; otherwise the first signature is shown.
 */
package app.listener;

import android.content.DialogInterface;

import com.jaldetor.camscan.ui.activity.Signature_MergeActivity;

import java.io.File;

public class DeleteSignatureConfirmListener implements DialogInterface.OnClickListener {
    public final Signature_MergeActivity activity;
    public final int position;

    public DeleteSignatureConfirmListener(Signature_MergeActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // An entry's key holds the image file path.
        File image = new File(activity.signatures.get(position).key);
        if (image.exists()) {
            image.delete();
        }
        // remove(int) shifts the later entries down by one index.
        activity.signatures.remove(position);
        if (activity.signatureAdapter != null) {
            activity.signatureAdapter.signatures = activity.signatures;
            activity.signatureAdapter.notifyDataSetChanged();
        }

        if (activity.selectedIndex == position) {
            if (activity.signatures.size() == 0) {
                // With no signature left, both the front and back bitmaps are cleared.
                activity.signatureView.invalidate();
                activity.signatureView.setImageBitmap(null, activity.handler, false);
                activity.signatureView.setBackBitmap(null, false);
            } else {
                activity.showSignatureAt(0);
            }
        }
    }
}

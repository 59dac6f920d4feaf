/*
 * On a long press of a signature row, shows a dialog without a title over the signature screen,
 * inflated from dialog_longclick. Its delete area hands the screen's listener, the dialog and the
 * row position to a DeleteSignatureClickListener.
 */
package app.adapter;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.Signature_MergeActivity;

import app.listener.DeleteSignatureClickListener;

public class SignatureLongClickListener implements View.OnLongClickListener {
    public final SignatureAdapter owner;
    public final SignatureAdapter.SignatureViewHolder holder;
    public final int position;

    public SignatureLongClickListener(SignatureAdapter adapter, SignatureAdapter.SignatureViewHolder holder, int position) {
        this.owner = adapter;
        this.holder = holder;
        this.position = position;
    }


    @Override
    public boolean onLongClick(View view) {
        SignatureAdapter.SignatureCallback signatureCallback = owner.listener;
        if (signatureCallback != null) {
            // The cast requires the adapter's listener to be a SignatureMergeListener; any other
            // SignatureCallback throws ClassCastException.
            Signature_MergeActivity.SignatureMergeListener signatureMergeListener = (Signature_MergeActivity.SignatureMergeListener)signatureCallback;
            View v = LayoutInflater.from(signatureMergeListener.activity).inflate(R.layout.dialog_longclick, null);
            AlertDialog dialog = new AlertDialog.Builder(signatureMergeListener.activity).create();
            // Window features must be requested before the dialog's content is set up, so this
            // comes before show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setView(v);
            dialog.show();
            RelativeLayout relativeLayout = (RelativeLayout)v.findViewById(R.id.delete_rl);
            // The dialog is passed along so the delete handler can work with it.
            relativeLayout.setOnClickListener(new DeleteSignatureClickListener(signatureMergeListener,dialog,position));

        }
        // Always consumes the press so no ordinary click follows it.
        return true;
    }
}

package app.adapter;

import android.view.View;

import com.jaldetor.camscan.ui.activity.Signature_MergeActivity;

public class SignatureClickListener implements View.OnClickListener {
    public final SignatureAdapter adapter;
    public final SignatureAdapter.SignatureViewHolder holder;
    public final int position;

    public SignatureClickListener(SignatureAdapter adapter, SignatureAdapter.SignatureViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The listener must be a Signature_MergeActivity.SignatureMergeListener; its activity
        // handles the choice.
        if (adapter.listener != null) {
            Signature_MergeActivity activity = ((Signature_MergeActivity.SignatureMergeListener) adapter.listener).activity;
            // Stores the index before calling showSignatureAt, so the field already holds the new
            // value during that call.
            activity.selectedIndex = position;
            activity.showSignatureAt(position);
        }
    }
}

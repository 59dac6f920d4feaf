/*
 * Passes a row tap, with the clicked view and the position fixed at bind time, to the adapter's
 * ShareFileListener; without a listener the tap does nothing.
 */
package app.adapter;

import android.view.View;

public class ShareFileClickListener implements View.OnClickListener {
    public final ShareFileAdapter adapter;
    public final int position;

    public ShareFileClickListener(ShareFileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onItemClick(v,position);
        }
    }
}

/*
 * Forwards a row tap to the adapter's ProgressListener, passing the holder's item view rather than
 * the clicked view, along with the position fixed when the row was bound. With no listener set,
 * the tap is ignored.
 */
package app.adapter;

import android.view.View;

public class ProgressClickListener implements View.OnClickListener {
    public final ProgressAdapter adapter;
    public final ProgressAdapter.ProgressViewHolder holder;
    public final int position;

    public ProgressClickListener(ProgressAdapter adapter, ProgressAdapter.ProgressViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onItemClick(holder.itemView,position);
        }
    }
}

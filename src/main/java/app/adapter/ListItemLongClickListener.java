/*
 * Starts select mode on a long press of a page row. It does so only when the activity is not
 * processing, reordering or already selecting, and the position is within files. It then adds that
 * file to selectedFiles and calls enterSelectMode with the position.
 */
package app.adapter;

import android.view.View;

import com.jaldetor.camscan.ui.activity.ListImagesActivity;

public class ListItemLongClickListener implements View.OnLongClickListener {

    public final ImageListAdapter owner;
    public final ImageListAdapter.ViewHolder holder;
    public final int position;

    public ListItemLongClickListener(ImageListAdapter adapter, ImageListAdapter.ViewHolder holder, int position) {
        this.owner = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        ImageListAdapter.Listener listener = owner.listener;
        if (listener != null) {
            // The cast requires the adapter's listener to be a ListImagesActivityListener; any
            // other Listener throws ClassCastException.
            ListImagesActivity.ListImagesActivityListener listImagesActivityListener = (ListImagesActivity.ListImagesActivityListener)listener;
            if (!listImagesActivityListener.activity.processing
                    && position < listImagesActivityListener.activity.files.size()
                    && !listImagesActivityListener.activity.reordering
                    && !listImagesActivityListener.activity.selectMode) {
                listImagesActivityListener.activity.selectedFiles.add(listImagesActivityListener.activity.files.get(position));
                listImagesActivityListener.activity.enterSelectMode(position);
            }
        }
        // Returning true consumes the press even when nothing happened, so no ordinary click
        // follows it.
        return true;
    }
}

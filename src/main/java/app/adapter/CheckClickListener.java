/*
 * Toggles one image's place in the adapter's shared selectedItems list when its check area is
 * tapped. It swaps the check icon to match, then reports the new selection count to the adapter's
 * selectionCallback if one is set.
 */
package app.adapter;

import android.view.View;

import com.jaldetor.camscan.R;

import app.model.MediaStoreData;

public class CheckClickListener implements View.OnClickListener{
    public final LocalImageAdapter adapter;
    public final MediaStoreData item;
    public final LocalImageAdapter.ViewHolder holder;

    public CheckClickListener(LocalImageAdapter adapter, MediaStoreData item, LocalImageAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // contains and remove go by MediaStoreData equality, so this toggle never adds the same
        // item twice.
        if (!(adapter.selectedItems.contains(item))) {
            adapter.selectedItems.add(item);
            holder.checkBox.setImageResource(R.mipmap.check_selected);
        } else {
            adapter.selectedItems.remove(item);
            holder.checkBox.setImageResource(R.mipmap.check_unselected);
        }

        if(adapter.selectionCallback != null) {
            // Once the last item is removed, the callback gets (false, 0), which turns off the
            // import button state.
            if (adapter.selectedItems.size() > 0) {
                adapter.selectionCallback.updateImportButton(true, adapter.selectedItems.size());
            } else {
                adapter.selectionCallback.updateImportButton(false, 0);
            }
        }
    }
}

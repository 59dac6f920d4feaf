/*
 * Grid adapter for picking device images. Each row loads a media uri into a thumbnail and shows a
 * check image for whether the item is in selectedItems, a list shared with the caller. Tapping the
 * image opens the gallery through ImageClickListener; tapping the check area toggles selection
 * through CheckClickListener. onCheckedChanged does the same bookkeeping for a CompoundButton
 * tagged with its item. Both selection paths report the count to selectionCallback when it is set.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.callback.SelectionCallback;
import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.MediaStoreData;

import java.util.List;

public class LocalImageAdapter extends RecyclerView.Adapter<LocalImageAdapter.ViewHolder> implements CompoundButton.OnCheckedChangeListener {
    public Listener listener;
    public Activity activity;
    /**
     * Not set by the constructor; while it is null, selection changes are not reported.
     */
    public SelectionCallback selectionCallback;
    public List<MediaStoreData> items;
    /**
     * The same list object the caller passed in; CheckClickListener and onCheckedChanged edit it
     * directly.
     */
    public List<MediaStoreData> selectedItems;
    public final AppRequestBuilder<Drawable> requestBuilder;

    public interface Listener {
    }

    public LocalImageAdapter(Activity activity, List<MediaStoreData> items, List<MediaStoreData> selectedItems, AppRequestManager requestManager) {
        this.activity = activity;
        this.items = items;
        this.selectedItems = selectedItems;
        this.requestBuilder = requestManager.asDrawable().applyDefaultOptions();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkBox;
        public ImageView imageView;
        public RelativeLayout selectedLayout;

        public ViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.imageview);
            this.checkBox = (ImageView) view.findViewById(R.id.checkbox);
            this.selectedLayout = (RelativeLayout) view.findViewById(R.id.selected_rl);
        }
    }

    /**
     * The button's tag must hold its row's MediaStoreData. The contains checks keep duplicates out
     * and make a repeated checked or unchecked event a no-op.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            if (!this.selectedItems.contains(compoundButton.getTag())) {
                this.selectedItems.add((MediaStoreData) compoundButton.getTag());
            }
        } else if (this.selectedItems.contains(compoundButton.getTag())) {
            this.selectedItems.remove(compoundButton.getTag());
        }

        if(this.selectionCallback != null) {
            if (selectedItems.size() > 0) {
                this.selectionCallback.updateImportButton(true, selectedItems.size());
            } else {
                this.selectionCallback.updateImportButton(false, 0);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions at or past items.size() are skipped, and the holder keeps whatever it showed
        // before.
        if (position < this.items.size()) {
            MediaStoreData item = this.items.get(position);
            requestBuilder.loadUri(item.uri);
            requestBuilder.into(holder.imageView);
            if (selectedItems.contains(item)) {
                holder.checkBox.setImageResource(R.mipmap.check_selected);
            } else {
                holder.checkBox.setImageResource(R.mipmap.check_unselected);
            }

            // New listeners on each bind carry this row's position and item, so a recycled holder
            // acts on its current row.
            holder.imageView.setOnClickListener(new ImageClickListener(this, holder, position));
            holder.selectedLayout.setOnClickListener(new CheckClickListener(this, item, holder));
        }
    }

    @Override
    public LocalImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.adapter_localimagedetailsitem, parent, false);
        return new ViewHolder(view);
    }

}

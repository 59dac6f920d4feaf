/*
 * Binds media-store images into RecyclerView rows as wide as the screen, and gives Glide's list
 * preloader the same requests and sizes. Each bind and each preload clones the shared fitCenter
 * request and keys it with the item's modified date and orientation, so both use the same cache
 * entry. The row size used for preloading is captured once: onCreateViewHolder attaches a
 * PreDrawSizeListener to new views until imageSize is set, and that listener writes it. Item ids
 * come from each item's rowId, so the list must hold each row only once.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.MediaStoreData;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.jaldetor.camscan.R;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GalleryAdapter extends RecyclerView.Adapter implements ListPreloader.PreloadSizeProvider<MediaStoreData>, ListPreloader.PreloadModelProvider<MediaStoreData>
{
    public final List<MediaStoreData> items;
    public final AppRequestBuilder<Drawable> requestBuilder;
    public final int screenWidth;
    /**
     * Width and height in pixels of a laid-out row, written by PreDrawSizeListener; stays null
     * until the first row reaches its pre-draw pass.
     */
    public int[] imageSize;

    public GalleryAdapter(Context context, List<MediaStoreData> items, AppRequestManager requestManager)
    {
        this.items = items;
        this.requestBuilder = requestManager.asDrawable().fitCenter();
        // Stable ids may only be switched while no observer is registered, so the flag is set here
        // in the constructor, before any RecyclerView attaches.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter"
                    + " has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Objects.requireNonNull(wm, "Argument must not be null");
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Width of the default display in pixels; every row created later is stretched to it.
        screenWidth = size.x;
    }

    @Override
    public int getItemCount()
    {
        return items.size();

    }
    @Override
    public long getItemId(int position) {
        return items.get(position).rowId;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final ImageViewHolder viewHolder = (ImageViewHolder) holder;
        final MediaStoreData mediaStoreData = items.get(position);


        // Glide mixes this signature into the cache key, so a changed modified date or orientation
        // loads a fresh image instead of a stale cached one.
        final MediaStoreSignature modelKey = new MediaStoreSignature("", mediaStoreData.dateModified, mediaStoreData.orientation);
        // Cloning keeps the shared builder free of per-item options.
        final AppRequestBuilder<Drawable> builder = requestBuilder.clone().signature(modelKey);
        builder.loadUri(mediaStoreData.uri);
        builder.into(viewHolder.imageView);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recycleritem, parent, false);
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = screenWidth;

        // Only views created before the size is known get a listener; later views rely on the
        // stored size.
        if (imageSize == null) {
            view.getViewTreeObserver().addOnPreDrawListener(new PreDrawSizeListener(this, view));
        }

        return new ImageViewHolder(view);
    }

    @NonNull
    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        // Guards an empty list, where get would throw IndexOutOfBoundsException.
        if (items.isEmpty())
        {
            return Collections.emptyList();
        }
        final MediaStoreData mediaStoreData = items.get(position);
        return Collections.singletonList(mediaStoreData);
    }

    /**
     * The same request a bind makes for this item, so the preloaded image is the one shown.
     */
    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(@NonNull MediaStoreData item) {
        final MediaStoreSignature modelKey = new MediaStoreSignature("", item.dateModified, item.orientation);
        return requestBuilder.clone().signature(modelKey).load(item.uri);
    }

    /**
     * Every item has the size of the first laid-out one; null until that size is known.
     */
    @Override
    public int[] getPreloadSize(@NonNull MediaStoreData item, int adapterPosition, int perItemPosition) {
        return imageSize;
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView imageView;

        public ImageViewHolder(View view)
        {
            super(view);
            imageView = view.findViewById(R.id.image);
        }

    }
}

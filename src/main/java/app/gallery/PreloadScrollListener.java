/*
 * Builds a Glide ListPreloader from the given model and size providers, which preloads up to
 * maxPreload items ahead, and feeds it RecyclerView scroll movement through a
 * ScrollListenerAdapter. Only onScrolled is forwarded; scroll-state changes are not passed on.
 */
package app.gallery;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

public final class PreloadScrollListener<T> extends RecyclerView.OnScrollListener {
    public final ScrollListenerAdapter scrollListener;

    public PreloadScrollListener(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> modelProvider, ListPreloader.PreloadSizeProvider<T> sizeProvider, int maxPreload) {
        final ListPreloader<T> preloader = new ListPreloader<T>(requestManager, modelProvider, sizeProvider, maxPreload);
        scrollListener = new ScrollListenerAdapter(preloader);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        scrollListener.onScrolled(recyclerView, dx, dy);
    }
}

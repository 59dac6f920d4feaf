/*
 * Records the first row's width and height on the adapter just before it is drawn, for preload
 * sizing, then removes itself so each listener fires once; returning true lets drawing go ahead.
 */
package app.gallery;

import android.view.View;
import android.view.ViewTreeObserver;

public class PreDrawSizeListener implements ViewTreeObserver.OnPreDrawListener {
    public final GalleryAdapter adapter;
    public final View view;

    public PreDrawSizeListener(GalleryAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        if (adapter.imageSize == null) {
            adapter.imageSize = new int[]{view.getWidth(), view.getHeight()};
        }
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}

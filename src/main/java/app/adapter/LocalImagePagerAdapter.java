/*
 * Feeds a ViewPager with zoomable page images from a list of ImageOptions. Each page view is
 * inflated and tagged with the image's displayName, or with its position when that is empty. It is
 * given the shared touchListener and loaded through one request builder made with preview options,
 * from filePath if set and from the image tag otherwise. loadImageFile reloads an existing page
 * from a file. refresh and notifyChanged report list changes to the pager.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import app.callback.LocalGalleryListener;
import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.ImageOptions;

import java.io.File;
import java.util.List;

public class LocalImagePagerAdapter extends PagerAdapter {

    public Context context;
    public LocalGalleryListener listener;

    public final AppRequestBuilder<Drawable> requestBuilder;
    public List<ImageOptions> images;
    /**
     * Set on each page's image view when it is created, so it must be assigned before pages are
     * instantiated to take effect.
     */
    public it.sephiroth.android.library.imagezoom.ImageViewTouchListener touchListener;

    public LocalImagePagerAdapter(Context context, List<ImageOptions> images,AppRequestManager requestManager) {
        this.context = context;
        this.images = images;
        this.requestBuilder=requestManager.asDrawable().withPreviewOptions();
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        ViewPager viewPager = (ViewPager) viewGroup;
        View view = (View) object;
        viewPager.removeView(view);
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup viewGroup, int position) {
        final ImageOptions image = images.get(position);
        // Inflated without a parent, so the root's layout attributes are not turned into params;
        // addView below supplies the pager's defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_localimagegalleryitem, null);
        String tag = image.displayName;
        // A null or empty displayName falls back to the Integer position, so tags are a String or
        // an Integer.
        if (tag == null || tag.equals("")) {
            view.setTag(position);

        } else {
            view.setTag(image.displayName);

        }
        ImageViewTouch iv_image = (ImageViewTouch) view.findViewById(R.id.image);
        iv_image.setOnTouchListener(this.touchListener);
        // FIT_TO_SCREEN scales the whole image to fit inside the view.
        iv_image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        String path = image.filePath;
        if (path != null) {
            // When a file path is present it is set directly as the load model, in place of the
            // image tag.
            this.requestBuilder.load(path);
            // The placeholder is whatever the freshly inflated view already shows, and dontAnimate
            // stops Glide's fade when the image arrives.
            this.requestBuilder.dontAnimate().placeholder(iv_image.getDrawable()).into(iv_image);

        } else {
            this.requestBuilder.load(image.tag);
            this.requestBuilder.dontAnimate().placeholder(iv_image.getDrawable()).into(iv_image);

        }
        iv_image.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener(){
            @Override
            public void onSingleTapConfirmed() {
            }
        });
        ((ViewPager) viewGroup).addView(view);
        // The view itself is the page's key object, matched by identity in isViewFromObject.
        return view;

    }

    /**
     * Does nothing for a null view; a null imageKey keeps the view's existing tag while the image
     * is reloaded from imagePath.
     */
    public void loadImageFile(View view, String imagePath, String imageKey) {
        if (view != null) {
            if (imageKey != null)
                view.setTag(imageKey);
            File imageFile = new File(imagePath);
            ImageViewTouch iv_image = (ImageViewTouch) view.findViewById(R.id.image);

            this.requestBuilder.load(imageFile);
            this.requestBuilder.dontAnimate().placeholder(iv_image.getDrawable()).into(iv_image);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check against the object returned by instantiateItem.
        return view == object;
    }

    /**
     * Tells the pager that images has changed (pages were edited, added or removed).
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The same as refresh, under the name the page editor uses.
     */
    public void notifyChanged() {
        refresh();
    }


}

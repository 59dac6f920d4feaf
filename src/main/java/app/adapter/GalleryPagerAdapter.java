/*
 * Pages a ViewPager through a list of media items, inflating one zoomable image page per position
 * and loading its uri through a single shared request builder. instantiateItem adds the inflated
 * view to the container and returns that view as the page key. That is why isViewFromObject
 * compares by identity and destroyItem removes the same object.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.MediaStoreData;
import app.util.AppUtils;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {
    public Context context;
    public List<MediaStoreData> items;
    public final AppRequestBuilder<Drawable> requestBuilder;

    public GalleryPagerAdapter(Context context, List<MediaStoreData> items, AppRequestManager requestManager) {
        this.context = context;
        this.items = items;
        // Built once; each page sets its uri on this same builder and then starts the load, so
        // loadUri must come before into.
        requestBuilder = requestManager.asDrawable().applyDefaultOptions();
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        ((ViewPager) viewGroup).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Reads the live list, so changing items needs a notifyDataSetChanged on the pager.
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        MediaStoreData item = items.get(position);
        Log.v("mtest", AppUtils.stringBuilderOf("sssa", position, "  ").append(items.size()).toString());
        // The parent is null here because the view is added to the pager a few lines below.
        View view = LayoutInflater.from(this.context).inflate(R.layout.adapter_localimagegalleryitem, null);
        ImageViewTouch imageViewTouch = (ImageViewTouch) view.findViewById(R.id.image);
        imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        requestBuilder.loadUri(item.uri);
        requestBuilder.into(imageViewTouch);
        ((ViewPager) viewGroup).addView(view);
        return view;
    }
}

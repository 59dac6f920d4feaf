/*
 * Pages for a ViewPager, one per ImageOptions item. Each page inflates a layout and asks Glide to
 * decode the item's tag as a bitmap. When the bitmap arrives, the page's crop layout is filled
 * either with a CropView built from the bitmap, sizes and levels (when levels is set) or with a
 * plain ImageView. In both cases a nonzero orientation rotates the inserted view, and for angles
 * other than 0 and ±180 it is also scaled to fit the screen. Pages are added to and removed from
 * the container directly, and each page is matched to its key by identity.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;
import com.jaldetor.view.MyViewPager;

import app.crop.CropView;
import app.model.ImageOptions;
import app.glide.AppRequestManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

public class CropPagerAdapter extends PagerAdapter {

    public List<ImageOptions> items;
    public Context context;
    /**
     * Used both as the Glide target size and as the bounds for the rotation scale.
     */
    public int screenWidth,screenHeight;
    /**
     * Handed to every CropView built for a page.
     */
    public MyViewPager.MoveListener listener;

    public CropPagerAdapter(Context context, List<ImageOptions> array, AppRequestManager requestManager, int screenWidth, int screenHeight, MyViewPager.MoveListener listener){
        this.items = array;
        requestManager.asDrawable().fitCenter();
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned, so it can be removed as is.
        View view = (View) object;
        ((ViewPager)container).removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageOptions item = items.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_multicropitem,null);
        view.setTag(position);
        final LinearLayout cropLayout = view.findViewById(R.id.crop_image_layout);
        // A non-null levels selects the CropView page; otherwise the bitmap is shown in a plain
        // ImageView.
        if (item.levels != null){
             Glide.with(context).asBitmap().load(item.tag).fitCenter().into(new SimpleTarget(screenHeight,screenWidth) {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                Bitmap bitmap = (Bitmap)resource;
                final CropView cropView = new CropView(context,bitmap,item.sizes);
                cropView.setPoint(item.levels);
                    cropView.setmovelistener(listener);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                // Earlier children are cleared so the layout holds only the view just built.
                cropLayout.removeAllViewsInLayout();
                cropLayout.addView(cropView,lp);
                if (item.orientation != 0){
                    float scale;
                    int rotate = item.orientation;
                    // Example: screen width 1080 with fit width 2160 and fit height 1440 gives
                    // scale 0.5. A tall fit of 1000x2400 on a screen 1920 high gives 1920/2400 =
                    // 0.8. A tall fit that is within the screen height keeps scale 1.
                    if (cropView.getfitscreenwidth() > cropView.getfitscreenheight()){
                        scale = (((float)(screenWidth - 0))/((float)cropView.getfitscreenwidth()));
                    }else {
                        if (cropView.getfitscreenheight() > screenHeight){
                            scale = (((float)(screenHeight - 0))/((float)cropView.getfitscreenheight()));
                        }else {
                            scale = 1.0f;
                        }
                    }
                    // Java's % keeps the sign, so -450 becomes -90 and 720 becomes 0. Only 0 and
                    // ±180 keep the unscaled size; ±90 or ±270 use scale.
                    rotate = rotate%360;
                    if (rotate ==0 || rotate==-180 || rotate==180){
                        cropView.setRotation(rotate);
                        cropView.setScaleX(1.0f);
                        cropView.setScaleY(1.0f);
                    }else {
                        cropView.setRotation(rotate);
                        cropView.setScaleX(scale);
                        cropView.setScaleY(scale);
                    }
                }
                }
            });
        }else {
             // Without levels the bitmap goes into a wrapping ImageView, which is rotated and
             // scaled by the same rules using the bitmap's own width and height.
             Glide.with(context).asBitmap().load(item.tag).fitCenter().into(new SimpleTarget(screenHeight,screenWidth) {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                Bitmap bitmap = (Bitmap)resource;
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (item.levels == null){
                        cropLayout.removeAllViewsInLayout();
                        cropLayout.addView(imageView,lp);
                        if (item.orientation != 0){
                            float scale;
                            int rotate = item.orientation;
                            if (bitmap.getWidth() > bitmap.getHeight()){
                                scale = (((float)(screenWidth - 0))/((float)bitmap.getWidth()));
                            }else {
                                if (bitmap.getHeight() > screenHeight){
                                    scale = (((float)(screenHeight - 0))/((float)bitmap.getHeight()));
                                }else {
                                    scale = 1.0f;
                                }
                            }
                            rotate = rotate%360;
                            if (rotate ==0 || rotate==-180 || rotate==180){
                                imageView.setRotation(rotate);
                                imageView.setScaleX(1.0f);
                                imageView.setScaleY(1.0f);
                            }else {
                                imageView.setRotation(rotate);
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                            }
                        }
                    }
                }
            });
        }
        // The page view is added at once; its content is filled in later, when Glide delivers the
        // bitmap.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, so identity is the match.
        return view==object;
    }
}

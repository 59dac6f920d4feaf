/*
 * Feeds a ViewPager with one text page per ImageOptions. Each page shows the recognized text saved
 * for its image, or else a prompt with a recognize button. Pages are tagged by displayName, or by
 * position when that is empty. The button gets a rounded selector background built in code from
 * two colors. A tap on it casts the listener to ImagesGalleryActivity, sets ocrMode to 1 and calls
 * startOcr. FileUtil.findTextPath on the image's fileName decides which layout shows, and the text
 * is read when the page is created.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.ImagesGalleryActivity;

import app.callback.GalleryListener;
import app.filemenu.FileUtil;
import app.util.ImageUtils;
import app.model.ImageOptions;
import app.util.AppUtils;

import java.io.File;
import java.util.List;

public class TextPagerAdapter extends PagerAdapter{

    public Context context;
    public GalleryListener listener;
    public List<ImageOptions> pages;

    public TextPagerAdapter(Context context, List<ImageOptions> pages,GalleryListener listener) {
        this.context = context;
        this.pages = pages;
        this.listener=listener;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        ViewPager viewPager = (ViewPager) viewGroup;
        View view = (View) object;
        viewPager.removeView(view);
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        ImageOptions image = this.pages.get(position);
        // Inflated with the pager as parent but not attached, so layout params are kept; addView
        // below attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_textviewitem, viewGroup, false);

        String tag = image.displayName;
        if (tag == null || tag.equals("")) {
            view.setTag(position);

        } else {
            view.setTag(image.displayName);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_tv);
        LinearLayout noTextLayout = (LinearLayout) view.findViewById(R.id.notext_rl);
        // The view is a NestedScrollView, held through its FrameLayout superclass.
        FrameLayout haveTextLayout = (NestedScrollView) view.findViewById(R.id.havetext_rl);
        RelativeLayout recognizeLayout = (RelativeLayout) view.findViewById(R.id.recognize_rl);

        // Both sizes are converted from dp to pixels so the button looks the same across screen
        // densities.
        int radius = ImageUtils.dpToPx(context, 20.0f);
        int borderWidth = ImageUtils.dpToPx(context, 1.0f);

        int normalColor = context.getResources().getColor(R.color.iapbuynormalcolor);
        int pressedColor = context.getResources().getColor(R.color.iapbuyselectcolor);

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setStroke(borderWidth, normalColor);
        normalDrawable.setColor(normalColor);
        // Eight values give an x and y radius for each of the four corners, all equal here.
        normalDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setStroke(borderWidth, pressedColor);
        pressedDrawable.setColor(pressedColor);
        // States are matched in the order they are added, and the first match wins.
        StateListDrawable selectorDrawable =
                AppUtils.createSelector(pressedDrawable, new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        // Focused shows the normal look; selected or pressed show the pressed look.
        selectorDrawable.addState(new int[]{android.R.attr.state_focused}, normalDrawable);
        selectorDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        // A minus sign means the state is absent.
        selectorDrawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, pressedDrawable);
        selectorDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, pressedDrawable);
        // The empty state set matches any state, so it must be added last or it would hide every
        // entry above.
        selectorDrawable.addState(new int[0], normalDrawable);

        recognizeLayout.setBackgroundDrawable(selectorDrawable);
        recognizeLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The cast requires the listener to be ImagesGalleryActivity; any other
                    // GalleryListener throws ClassCastException.
                    ImagesGalleryActivity activity = (ImagesGalleryActivity) listener;
                    activity.ocrMode=1;
                    activity.startOcr();
                }
            }
        });

        // A null path means no text was saved for this image; otherwise the whole file is read
        // each time the page is created.
        String textPath = FileUtil.findTextPath(context, image.fileName);
        if (textPath != null) {
            textView.setText(FileUtil.readText(new File(textPath)));

            // Exactly one of the two layouts is visible at a time.
            noTextLayout.setVisibility(View.GONE);
            haveTextLayout.setVisibility(View.VISIBLE);
        } else {
            noTextLayout.setVisibility(View.VISIBLE);
            haveTextLayout.setVisibility(View.GONE);
        }

        ((ViewPager) viewGroup).addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check against the object returned by instantiateItem.
        return view == object;
    }

}

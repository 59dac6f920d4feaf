package com.jaldetor.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldetor.camscan.R;

import app.gallery2.GalleryCallback;
import app.gallery2.TabClickListener;

/**
 * Segmented tab bar: one text tab per title, side by side in an outlined strip, the current tab
 * filled. Each tab carries its index as its tag; a tap goes through TabClickListener, which moves
 * the selection and tells tabSelectListener.
 */
public class SegmentTabLayout extends LinearLayout {
    public int currentTab;
    public GalleryCallback tabSelectListener;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        // A 1 dp outline, never thinner than 1 px: density 0.75 rounds to 1 px, and 2.625 to 3 px.
        outline.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)),
                getResources().getColor(R.color.white));
        setBackground(outline);
    }

    public void setTabData(String[] titles) {
        // Calling this again replaces the tabs. currentTab is kept, so an index past the new count
        // leaves no tab filled.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            // The tag has to stay the tab's Integer position, which is how a tap is matched back
            // to its index.
            tab.setTag(i);
            tab.setOnClickListener(new TabClickListener(this));
            // Zero width with weight 1 gives every tab an equal share of the bar.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        updateTabSelection();
    }

    public void setCurrentTab(int index) {
        // This only repaints; tabSelectListener is not called from here.
        currentTab = index;
        updateTabSelection();
    }

    public void setOnTabSelectListener(GalleryCallback listener) {
        tabSelectListener = listener;
    }

    /** The current tab is filled white with the bar's colour as text; the others the reverse. */
    public void updateTabSelection() {
        int barColor = getResources().getColor(R.color.actionbarcolor);
        int white = getResources().getColor(R.color.white);
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentTab;
            tab.setBackgroundColor(selected ? white : Color.TRANSPARENT);
            tab.setTextColor(selected ? barColor : white);
        }
    }
}

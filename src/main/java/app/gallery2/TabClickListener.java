/*
 * Handles taps on the segment tabs, reading the tapped index from the view's tag. A tap on a tab
 * other than currentTab selects it and notifies tabSelectListener, while a tap on the current tab
 * requests a refresh. The listener must be an ImagesGalleryActivity.TabSelectListener for the
 * casts to succeed.
 */
package app.gallery2;

import android.view.View;

import com.jaldetor.camscan.ui.activity.ImagesGalleryActivity;
import com.jaldetor.tablayout.SegmentTabLayout;

public class TabClickListener implements View.OnClickListener {
    public final SegmentTabLayout tabLayout;

    public TabClickListener(SegmentTabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public void onClick(View v) {
        int newIndex = (int) v.getTag();
        GalleryCallback callback;
        // A different tab was tapped; tapping the current tab counts as a reselect
        if (tabLayout.currentTab != newIndex) {
            // Update the selected tab
            tabLayout.setCurrentTab(newIndex);

            if ((callback = tabLayout.tabSelectListener) != null) {
                // Passes true only for the first tab (index 0) and false for every other index.
                if (newIndex == 0) {
                    ((ImagesGalleryActivity.TabSelectListener) callback).onTabLayoutCardViewClick(true);
                }
                else {
                    ((ImagesGalleryActivity.TabSelectListener) callback).onTabLayoutCardViewClick(false);
                }
            }
        }
        else {
            if ((callback = tabLayout.tabSelectListener) != null) {
                ((ImagesGalleryActivity.TabSelectListener) callback).onTabLayoutCardViewRefreshClick();
            }
        }
    }
}

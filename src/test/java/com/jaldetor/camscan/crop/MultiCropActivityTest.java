/*
 * Tests MultiCropActivity, the crop screen for a batch, on pages imported by Batch.run without
 * auto-crop, so the screen must find each page's corners itself. shown() fetches the CropView of
 * the page on screen by the position tag the pager holds. The cases follow the whole-picture
 * toggle for one page and for all pages, rotation and saving, plus a page whose picture is gone.
 */
package com.jaldetor.camscan.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.MultiCropActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import app.crop.CropView;
import app.model.ImageOptions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiCropActivityTest {

    private static CropView shown(MultiCropActivity activity) {
        // Pages in the pager are tagged with their position. This returns null while the page
        // isn't built or its crop layout doesn't yet hold a CropView, so callers can poll it.
        View page = activity.viewPager.findViewWithTag(activity.currentPosition);
        if (page == null) return null;
        View child = ((LinearLayout) page.findViewById(R.id.crop_image_layout)).getChildAt(0);
        return child instanceof CropView ? (CropView) child : null;
    }

    @Test
    public void findsEachPagesCornersAndSetsTheCrop() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Without auto-crop, sizes stays null until the crop screen has worked on each page.
        Batch.run(app, 2, false, false);
        final List<ImageOptions> pages = app.getFiles();
        assertNull(pages.get(0).sizes);
        final MultiCropActivity activity = Robolectric.buildActivity(MultiCropActivity.class,
                new Intent(app, MultiCropActivity.class).putExtra("currposition", 1)).setup().get();
        // sizes is filled for each page once its corners are found, and the progress dialog must
        // also close before the screen is used.
        Pictures.await(() -> pages.get(0).sizes != null && pages.get(1).sizes != null && shown(activity) != null);
        Pictures.await(() -> !activity.progressDialog.isShowing());
        assertEquals("2/2", activity.pageNumText.getText().toString());

        // the corners found lie on the page (levels are in a preview `previewWidth` pixels wide)
        for (ImageOptions page : pages) {
            assertFalse(page.ready);
            for (int i = 0; i < 8; i++) {
                // levels are in preview pixels, and multiplying by Pictures.WIDTH / previewWidth
                // maps them to the drawn picture. For example, 100 in a preview half as wide as
                // the picture becomes 200.
                assertEquals(Pictures.CORNERS[i], page.levels[i] * Pictures.WIDTH / (float) page.previewWidth, Pictures.NEAR);
            }
        }
        ImageOptions page = pages.get(1);
        int[] found = page.levels;
        int w = page.previewWidth;

        // one page: the whole picture, and back
        activity.findViewById(R.id.crop_rl).performClick();
        // crop_rl toggles the page between its found corners and the whole picture, where
        // levels[4] becomes previewWidth. Toggling back restores the found corners.
        assertTrue(page.ready);
        assertEquals(w, page.levels[4]);
        activity.findViewById(R.id.crop_rl).performClick();
        assertFalse(page.ready);
        assertArrayEquals(found, page.levels);

        // all pages: the page on screen shows the choice at once
        activity.findViewById(R.id.cropall_rl).performClick();
        // cropall_rl marks every page ready and clears levels, and the shown crop view's third
        // value equals previewWidth at once. Toggling again restores levels from sizes, which hold
        // the found corners.
        assertTrue(pages.get(0).ready && page.ready);
        assertNull(page.levels);
        assertEquals(w, shown(activity).getPoint()[2]);
        activity.findViewById(R.id.cropall_rl).performClick();
        assertFalse(pages.get(0).ready || page.ready);
        assertArrayEquals(page.sizes, page.levels);
        assertArrayEquals(found, shown(activity).getPoint());

        activity.findViewById(R.id.rorate_right).performClick();
        // Orientation moves by 90 per turn and may go negative: right once and then left twice
        // gives -90.
        assertEquals(90, page.orientation);
        activity.findViewById(R.id.rorate_left).performClick();
        activity.findViewById(R.id.rorate_left).performClick();
        assertEquals(-90, page.orientation);

        activity.findViewById(R.id.save_rl).performClick();
        // Saving finishes the screen with RESULT_OK for the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageWithoutEdgesDoesNotKeepTheWaitUp() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Batch.run(app, 2, false, false);
        final List<ImageOptions> pages = app.getFiles();
        // Deleting the second page's picture leaves it no corners to find. The wait must still end
        // with the dialog closed and that page's sizes null.
        new File(pages.get(1).tag).delete(); // its picture went missing
        final MultiCropActivity activity = Robolectric.buildActivity(MultiCropActivity.class,
                new Intent(app, MultiCropActivity.class)).setup().get();
        Pictures.await(() -> pages.get(0).sizes != null && !activity.progressDialog.isShowing());
        assertNull(pages.get(1).sizes);
    }
}

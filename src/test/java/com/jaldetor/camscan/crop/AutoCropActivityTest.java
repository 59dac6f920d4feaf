/*
 * Drives the single-picture crop screen end to end under Robolectric with native graphics. It
 * draws a page picture, opens the crop screen on it, and waits for the corner search to fill the
 * crop view. It then checks the corners, the view's drawing and the hand-off to the filter screen.
 * That hand-off is read back from the shared application object, which carries the bitmap,
 * rotation and corners alongside the intent extras.
 */
package com.jaldetor.camscan.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.AutoCropActivity;
import com.jaldetor.camscan.ui.activity.FilterImageActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoCropActivityTest {

    @Test
    public void findsThePageAndHandsItToTheFilterScreen() throws Exception {
        // The cast to MyApplication is needed because the screens pass the cropped picture, its
        // corners and its rotation through it, and the test reads them back there after saving.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        File picture = Pictures.page(new File(app.getExternalFilesDir(null), "shot.jpg"));
        Intent intent = new Intent(app, AutoCropActivity.class)
                .putExtra("filepath", picture.getPath())
                .putExtra("recrop", true)
                .putExtra("itemname", "page.jpg");
        // setup() takes the activity through create, start and resume, so the corner search begins
        // as it would on a device.
        final AutoCropActivity activity = Robolectric.buildActivity(AutoCropActivity.class, intent).setup().get();
        // cropView is filled in asynchronously, so the test polls for it before reading any
        // points.
        Pictures.await(() -> activity.cropView != null);

        // the corners found lie on the page drawn in the picture (the decode may be smaller)
        float toPicture = Pictures.WIDTH / (float) activity.sourceBitmap.getWidth();
        // getPoint gives eight values in preview pixels. Dividing by previewScale gives
        // decoded-bitmap pixels, and toPicture scales those to the drawn picture. For example,
        // with previewScale 0.5 and a decode half of WIDTH, a point of 100 maps to 100 / 0.5 * 2 =
        // 400.
        int[] points = activity.cropView.getPoint();
        for (int i = 0; i < 8; i++) {
            // The message prints all points and both scale factors, so a failure shows which
            // conversion went wrong.
            assertEquals(java.util.Arrays.toString(points) + " / " + activity.previewScale + " * " + toPicture,
                    Pictures.CORNERS[i], points[i] / activity.previewScale * toPicture, Pictures.NEAR);
        }

        // the crop frame draws onto a canvas and leaves it as it found it
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                activity.sourceBitmap.getWidth(), activity.sourceBitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // A fresh Canvas has a save count of 1, so any save in the crop view's draw without a
        // matching restore would leave it higher.
        activity.cropView.draw(canvas);
        assertEquals(1, canvas.getSaveCount());

        // Turning right once before saving is what makes the degree stored in the application 90.
        activity.findViewById(R.id.rorate_right).performClick();
        activity.findViewById(R.id.save_rl).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterImageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("recrop", false));
        assertEquals("page.jpg", next.getStringExtra("itemname"));
        assertNotNull(app.getBitmap());
        assertEquals(90, app.getDegree());
        // The saved edge data is in decoded-bitmap pixels, unlike the preview points above, so
        // only toPicture is applied.
        for (int i = 0; i < 8; i++) {
            assertEquals(Pictures.CORNERS[i], app.getEdgedata()[i] * toPicture, Pictures.NEAR);
        }
        // Saving also closes the crop screen once the filter screen has been started.
        assertTrue(activity.isFinishing());
    }
}

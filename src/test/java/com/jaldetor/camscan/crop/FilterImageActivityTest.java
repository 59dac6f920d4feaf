/*
 * Tests the single-page filter screen, which takes the bitmap, corners and rotation from
 * MyApplication, cuts the page out, shows filter previews and saves into a document. start() seeds
 * that shared state from Pictures and waits for the screen's asynchronous crop. The cases are a
 * new document with name checks, a save into a folder that has vanished, and a re-crop that
 * replaces an existing page and its kept original.
 */
package com.jaldetor.camscan.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.FilterImageActivity;
import com.jaldetor.camscan.ui.activity.ListImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterImageActivityTest {

    /**
     * The corners are cloned so the screen works on a copy rather than Pictures.CORNERS, which the
     * other tests share. Both croppedBitmap and displayBitmap must be set before a test touches
     * the screen.
     */
    private FilterImageActivity start(MyApplication app, Intent intent) throws Exception {
        app.setBitmap(Pictures.bitmap());
        app.setEdgedata(Pictures.CORNERS.clone());
        app.setDegree(0);
        final FilterImageActivity activity = Robolectric.buildActivity(FilterImageActivity.class, intent).setup().get();
        Pictures.await(() -> activity.croppedBitmap != null && activity.displayBitmap != null);
        return activity;
    }

    @Test
    public void cropsFiltersAndSavesANewDocument() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String documents = app.getExternalFilesDir("") + "/CamScan/Documents/";
        // A Taken folder is made beforehand, so saving under that name must be refused.
        new File(documents + "Taken").mkdirs();
        // A null document path makes the save create a new document named by the title.
        app.setDocumentpath(null);
        final FilterImageActivity activity = start(app, new Intent(app, FilterImageActivity.class));

        // the page is cut out upright: as wide and high as its longer sides, no dark ground left
        Bitmap cropped = activity.croppedBitmap;
        // The page must be 362 by 552 within 3 pixels, and light pixels near two opposite corners
        // show the dark ground was cut off.
        assertEquals(362, cropped.getWidth(), 3);
        assertEquals(552, cropped.getHeight(), 3);
        assertTrue(Pictures.luma(cropped.getPixel(3, 3)) > 150);
        assertTrue(Pictures.luma(cropped.getPixel(cropped.getWidth() - 4, cropped.getHeight() - 4)) > 150);
        // the five filter thumbnails
        final ImageView[] previews = {activity.bwPreviewView, activity.bw2PreviewView, activity.colorPreviewView,
                activity.color2PreviewView, activity.grayPreviewView};
        // Each of the five previews must have a drawable before any filter is used.
        Pictures.await(() -> {
            for (ImageView v : previews) if (v.getDrawable() == null) return false;
            return true;
        });

        // black and white: the page is cut to ink and paper
        final Bitmap before = activity.displayBitmap;
        activity.findViewById(R.id.bw_back_rl).performClick();
        Pictures.await(() -> activity.displayBitmap != before);
        assertTrue(Pictures.greyShare(activity.displayBitmap) < 0.05f);
        // a stronger step of the slider filters again (40-49 and 70-79 are different levels)
        activity.blurSeekBar.setProgress(45);
        final Bitmap at45 = activity.displayBitmap;
        Pictures.await(() -> activity.displayBitmap != at45);
        final Bitmap at45done = activity.displayBitmap;
        activity.blurSeekBar.setProgress(75);
        Pictures.await(() -> activity.displayBitmap != at45done);

        activity.findViewById(R.id.rorate_rl).performClick();
        // After one turn the upright page, taller than wide, shows wider than high.
        Pictures.await(() -> activity.rotation == 90 && activity.displayBitmap.getWidth() > activity.displayBitmap.getHeight());

        // the name is required and must be free
        activity.titleEditText.setText("");
        // A refused save only shows a toast, and no screen is started.
        activity.findViewById(R.id.save_rl).performClick();
        assertEquals(activity.getString(R.string.filenameisrequired), ShadowToast.getTextOfLatestToast());
        activity.titleEditText.setText("Taken");
        activity.findViewById(R.id.save_rl).performClick();
        assertEquals(activity.getString(R.string.filealreadyexists), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.titleEditText.setText("Receipt");
        activity.findViewById(R.id.save_rl).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListImagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(documents + "Receipt", next.getStringExtra("path"));
        assertEquals("Receipt", next.getStringExtra("name"));
        assertTrue(activity.isFinishing());
        File[] pages = new File(documents + "Receipt").listFiles();
        assertEquals(1, pages.length);
        String name = pages[0].getName();
        // The name is seventeen digits followed by 0012001. substring(0, 21) takes the digits plus
        // 0012, which names the kept original under .Picture.
        assertTrue(name, name.matches("\\d{17}0012001\\.jpg"));
        Bitmap saved = Pictures.decode(pages[0]);
        // The saved file is 552 wide and 362 high: the cropped page turned by the 90 degrees set
        // above.
        assertEquals(552, saved.getWidth(), 3);
        assertEquals(362, saved.getHeight(), 3);
        assertTrue(Pictures.greyShare(saved) < 0.08f);
        File original = new File(app.getExternalFilesDir("") + "/CamScan/.Picture/." + name.substring(0, 21) + ".jpg");
        // The kept original is the full uncropped picture, Pictures.WIDTH wide.
        assertEquals(Pictures.WIDTH, Pictures.decode(original).getWidth());
    }

    @Test
    public void aPageThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        File document = new File(app.getExternalFilesDir("") + "/CamScan/Documents/Gone");
        document.mkdirs();
        // The document path is set, and the folder is then removed after the screen opens, so the
        // save has nowhere to write.
        app.setDocumentpath(document.getPath());
        FilterImageActivity activity = start(app, new Intent(app, FilterImageActivity.class));
        document.delete(); // the document was deleted meanwhile
        activity.findViewById(R.id.save_rl).performClick();
        // The failure is reported by a toast, and the screen stays open.
        assertEquals(activity.getString(R.string.makefilerrore), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    public static class Events {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            seen.add(event);
        }
    }

    @Test
    public void reCropReplacesThePageAndTellsTheGallery() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        File document = new File(app.getExternalFilesDir("") + "/CamScan/Documents/Old");
        document.mkdirs();
        // The prefix is seventeen digits followed by 0032. The page file is the prefix plus
        // 003.jpg, and its original is a dot, the prefix and .jpg under .Picture.
        String prefix = "20260101120000000" + "003" + "2";
        Pictures.page(new File(document, prefix + "003.jpg"));
        File picture = Pictures.page(new File(app.getExternalFilesDir("") + "/CamScan/.Picture/." + prefix + ".jpg"));
        app.setDocumentpath(document.getPath());
        Events events = new Events();
        EventBus.getDefault().register(events);
        Intent intent = new Intent(app, FilterImageActivity.class)
                .putExtra("recrop", true).putExtra("itemname", prefix + "003.jpg");
        FilterImageActivity activity = start(app, intent);
        // With recrop set, the title row isn't shown.
        assertFalse(activity.titleLayout.isShown());

        activity.findViewById(R.id.save_rl).performClick();
        EventBus.getDefault().unregister(events);
        // A re-crop posts imagegallerydatachanged instead of opening the page list.
        assertTrue(events.seen.contains("imagegallerydatachanged"));
        File[] pages = document.listFiles();
        assertEquals(1, pages.length);
        String name = pages[0].getName();
        // The old page file is replaced by one with a new seventeen-digit start that still ends in
        // 0032003, and the original under .Picture is renamed to match it.
        assertTrue(name, name.matches("\\d{17}0032003\\.jpg") && !name.startsWith(prefix));
        assertEquals(362, Pictures.decode(pages[0]).getWidth(), 3);
        assertFalse(picture.exists());
        assertTrue(new File(picture.getParent(), "." + name.substring(0, 21) + ".jpg").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

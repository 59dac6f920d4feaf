/*
 * Exercises the batch flow: FilterImagesService turning imported pictures into a document, then
 * MultiImagesActivity, where that batch is reviewed page by page. Batch.run does the import and
 * review() opens the screen on its result. The page list and document path live in MyApplication
 * and are shared by the service and the screen. Filters, rotation and crop run on the screen's
 * executor, so the tests wait on its processing and rotating flags and on changed file paths.
 * hold() blocks the pool to pin down what happens while work is queued.
 */
package com.jaldetor.camscan.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.camscan.ui.activity.ListImagesActivity;
import com.jaldetor.camscan.ui.activity.MultiCropActivity;
import com.jaldetor.camscan.ui.activity.MultiImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.zalmerex.scanflow.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import app.model.ImageOptions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchTest {

    @Test
    public void theServiceCropsFiltersAndFilesEveryPage() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // This imports two real pictures plus one missing one, auto-cropped. The missing entry
        // still yields a startexecute and a filterimageok broadcast, so both counts are 3, but
        // only two files land in the document.
        List<Intent> received = Batch.run(app, 2, true, true);

        // The document is announced first, ahead of any page broadcast.
        assertEquals("createdocument", received.get(0).getAction());
        assertEquals(app.getDocumentname(), received.get(0).getStringExtra("documentname"));
        assertEquals(3, received.stream().filter(i -> i.getAction().equals("startexecute")).count());
        assertEquals(3, received.stream().filter(i -> i.getAction().equals("filterimageok")).count());
        List<ImageOptions> files = app.getFiles();
        // An entry whose picture can't be read stays in the list and is marked as a placeholder.
        assertTrue(files.get(2).isPlaceholder);
        File[] pages = new File(app.getDocumentpath()).listFiles();
        assertEquals(2, pages.length);
        for (int i = 0; i < 2; i++) {
            ImageOptions page = files.get(i);
            // The name ends in a pattern built from the one-based page index after seventeen
            // digits. Page 0 must end in 0012001.jpg and page 1 in 0022002.jpg.
            assertTrue(page.filePath.matches(".*/\\d{17}00" + (i + 1) + "200" + (i + 1) + "\\.jpg"));
            // ready stays false, which is the state the crop screen tests show for found corners
            // rather than the whole picture, and levels holds the eight values found.
            assertFalse(page.ready);
            assertEquals(8, page.levels.length);
            assertEquals(2, page.filterType);
            // the page alone, upright, in black and white
            Bitmap saved = Pictures.decode(new File(page.filePath));
            // 552/362 is the height-to-width ratio of the cropped page that
            // FilterImageActivityTest measures; the 0.1 tolerance leaves room for a resized save.
            assertEquals(552 / 362f, saved.getHeight() / (float) saved.getWidth(), 0.1f);
            // A light pixel at (2,2) means no dark ground survived at the edge.
            assertTrue(Pictures.luma(saved.getPixel(2, 2)) > 150);
            // Under 8% of the pixels may be grey.
            assertTrue(Pictures.greyShare(saved) < 0.08f);
        }
    }

    @Test
    public void aBatchStartedWhileAnotherRunsLeavesEachItsOwnPages() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ArrayList<ImageOptions> first = new ArrayList<>(), second = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ImageOptions page = new ImageOptions();
            page.tag = Pictures.page(new File(app.getExternalFilesDir("") + "/CamScan/PIC/" + i + ".jpg")).getPath();
            // i % 3 gives the second batch's only page the display name 0, the same as the first
            // batch's first page, so pages with equal names must not be mixed up between batches.
            page.displayName = String.valueOf(i % 3);
            (i < 3 ? first : second).add(page);
        }
        // The second batch replaces the shared page list and document path while the first may
        // still be running, and each batch must keep its own pages and filter.
        app.setFiles(first);
        app.setDocumentpath(null);
        // One service instance receives both start commands, with start ids 1 and 2.
        ServiceController<FilterImagesService> service = Robolectric.buildService(FilterImagesService.class,
                new Intent(app, FilterImagesService.class).putExtra("defaultfilter", 2)).create().startCommand(0, 1);
        app.setFiles(second);
        app.setDocumentpath(null);
        service.withIntent(new Intent(app, FilterImagesService.class).putExtra("defaultfilter", 6)).startCommand(0, 2);
        // visible marks a page as finished; all three pages of the first batch and the single page
        // of the second must get there.
        Pictures.await(() -> first.stream().allMatch(p -> p.visible) && second.get(0).visible);
        for (ImageOptions page : first) {
            assertEquals(2, page.filterType);
            assertTrue(new File(page.filePath).exists());
        }
        // The second batch used filter 6, and its file lies in the folder the application now
        // names as the document.
        assertEquals(6, second.get(0).filterType);
        assertEquals(app.getDocumentpath(), new File(second.get(0).filePath).getParent());
    }

    /**
     * Runs an auto-cropped import of the given number of pictures, then opens the review screen on
     * it as a new addition.
     */
    private MultiImagesActivity review(MyApplication app, int pictures) throws Exception {
        Batch.run(app, pictures, false, true);
        Intent intent = new Intent(app, MultiImagesActivity.class).putExtra("isnewadd", true);
        return Robolectric.buildActivity(MultiImagesActivity.class, intent).setup().get();
    }

    /**
     * Waits until the screen is idle and page index has a new file, then checks that the old file
     * was deleted. It returns the new path so the next step can compare against it.
     */
    private static String refiltered(MultiImagesActivity activity, int index, String before) throws Exception {
        Pictures.await(() -> !activity.processing && !before.equals(activity.pages.get(index).filePath));
        assertFalse(new File(before).exists());
        return activity.pages.get(index).filePath;
    }

    /** Keeps every thread of the screen's pool busy until the latch returned is counted down. */
    private static CountDownLatch hold(MultiImagesActivity activity) {
        // There is one blocking task per core thread, so while the pool stays at core size any
        // further work queues behind the latch.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < ((ThreadPoolExecutor) activity.executor).getCorePoolSize(); i++) {
            activity.executor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // Runnable can't throw checked exceptions, so an interruption is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            });
        }
        return busy;
    }

    @Test
    public void reviewsTheBatchAndSavesIt() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final MultiImagesActivity activity = review(app, 2);
        // The counter reads current page over total and starts at page 1.
        assertEquals("1/2", activity.pagesNumText.getText().toString());
        // The title field starts with the name the service gave the document.
        assertEquals(app.getDocumentname(), activity.titleEdit.getText().toString());
        List<ImageOptions> pages = activity.pages;

        // a filter for this page, then for all
        String first = pages.get(0).filePath;
        String second = pages.get(1).filePath;
        // the slider refilters the page it moved on, though another page is shown before that runs
        CountDownLatch busy = hold(activity);
        activity.seekBar.setProgress(75);
        activity.viewPager.setCurrentItem(1);
        busy.countDown();
        first = refiltered(activity, 0, first);
        assertEquals(second, pages.get(1).filePath);
        activity.viewPager.setCurrentItem(0);
        // The bw2 button sets filterType 3 on the current page only, so page 1 keeps the import
        // filter 2.
        activity.findViewById(R.id.bw2_back_rl).performClick();
        first = refiltered(activity, 0, first);
        assertEquals(3, pages.get(0).filterType);
        assertEquals(2, pages.get(1).filterType);
        activity.findViewById(R.id.gray_back_rl).performClick();
        first = refiltered(activity, 0, first);
        // The pool is held again so that the processing flag can be seen set before any refilter
        // has run.
        busy = hold(activity);
        // The switch spreads page 0's gray choice to the other pages, and page 1 ends with
        // filterType 6.
        activity.applyAllSwitch.performClick();
        assertTrue(activity.processing); // nothing else may start over the batch
        busy.countDown();
        second = refiltered(activity, 1, second);
        assertEquals(6, pages.get(1).filterType);

        // four turns come back to 0; the file turns with them
        for (int turn = 1; turn <= 4; turn++) {
            activity.findViewById(R.id.rorate_rl).performClick();
            // turn % 4 * 90 gives 90, 180, 270 and then 0. The page is taller than wide, so odd
            // turns leave the saved file wider than high.
            final int expected = turn % 4 * 90;
            Pictures.await(() -> !activity.rotating && pages.get(0).orientation == expected);
            Bitmap turned = Pictures.decode(new File(pages.get(0).filePath));
            assertEquals(turn % 2 == 1, turned.getWidth() > turned.getHeight());
        }

        // crop: the crop screen's choice (the whole picture) is applied on its result
        activity.findViewById(R.id.crop_rl).performClick();
        // The crop screen is started for a result with request code 1, and the result is fed back
        // by hand below.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1, crop.requestCode);
        // Before the result is delivered, the page is given the state the crop screen leaves when
        // the whole picture is chosen: ready true and levels null, as MultiCropActivityTest
        // checks.
        pages.get(0).ready = true;
        pages.get(0).levels = null;
        first = pages.get(0).filePath;
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        first = refiltered(activity, 0, first);
        // The uncropped picture's width is 0.75 of its height, and its pixel at (2,2) is the dark
        // ground outside the page.
        Bitmap whole = Pictures.decode(new File(first));
        assertEquals(0.75f, whole.getWidth() / (float) whole.getHeight(), 0.02f);
        assertTrue(Pictures.luma(whole.getPixel(2, 2)) < 100);

        // retake: the SDK's scan flow ends in its licence error; the page stays
        activity.findViewById(R.id.retake_rl).performClick();
        ShadowActivity.IntentForResult retake = shadowOf(activity).getNextStartedActivityForResult();
        // 222 is the request code the retake button uses for the scan activity.
        assertEquals(222, retake.requestCode);
        // create() alone is enough for the scan activity to finish itself with RESULT_CANCELED.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, retake.intent).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        // The cancelled result and its intent go back to the review screen, which must keep page
        // 0's current file.
        shadowOf(activity).receiveResult(retake.intent, Activity.RESULT_CANCELED, shadowOf(scan).getResultIntent());
        assertEquals(first, pages.get(0).filePath);

        // save under a new name: the document folder is renamed and its page list opened
        String documents = app.getExternalFilesDir("") + "/CamScan/Documents/";
        // Saving with a title other than the generated name moves the document folder to
        // Documents/Batch with both pages and opens its page list.
        activity.titleEdit.setText("Batch");
        activity.findViewById(R.id.save_rl).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListImagesActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(documents + "Batch", list.getStringExtra("path"));
        assertEquals(2, new File(documents + "Batch").listFiles().length);
    }

    @Test
    public void deletingTheLastPageOrDiscardingDropsTheDocument() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final MultiImagesActivity activity = review(app, 2);
        File document = new File(activity.documentPath);
        // Each delete is confirmed through the dialog's positive button, and the page count falls
        // from 2 to 1 to 0. Removing the last page removes the document folder and closes the
        // screen.
        for (int left = 1; left >= 0; left--) {
            activity.findViewById(R.id.delete_rl).performClick();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The loop counter is copied to a final variable so the lambda can use it.
            final int size = left;
            Pictures.await(() -> activity.pages.size() == size);
        }
        assertFalse(document.exists());
        assertTrue(activity.isFinishing());

        final MultiImagesActivity again = review(app, 1);
        final File discarded = new File(again.documentPath);
        // Back on a newly added batch asks first; the neutral button discards it, deleting its
        // folder and closing the screen.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // This dialog is a platform AlertDialog, unlike the AndroidX delete dialog above, so a
        // different shadow lookup finds each one.
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(discard.isShowing());
        discard.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Pictures.await(() -> !discarded.exists());
        assertTrue(again.isFinishing());
    }
}

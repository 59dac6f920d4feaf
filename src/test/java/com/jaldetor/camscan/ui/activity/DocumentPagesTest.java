/*
 * Robolectric tests that build a real document through the app's own filter path, then work the
 * page list, the page viewer, the text screen and both signing screens by clicking their views and
 * checking started intents, files on disk, preferences, dialogs and toasts. makeDocument draws
 * each text onto a white picture and files it on a worker thread, which waitFor joins while
 * running the main looper. row lays a RecyclerView out so the view of a row exists to be clicked.
 * await and waitFor both poll while idling the main looper, so work that background threads post
 * back to it gets to run before a check.
 */
package com.jaldetor.camscan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import com.jaldetor.camscan.R;
import app.pdf2.FilterProcessor;
import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

/**
 * A document's pages: the page list, the viewer with its text, the text screen and signing.
 * Native graphics, except where the app calls BitmapFactory.decodeFile: under native graphics its
 * stream is closed through Robolectric's FileDescriptor interceptor, which needs java.io opened to
 * it (--add-opens java.base/java.io=ALL-UNNAMED), and this build's test JVM doesn't have that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentPagesTest {
    /**
     * The Robolectric application of the running test; documents, cache files and signatures are
     * made under it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshState() {
        // the gold flag and the preferences singleton are process-wide: each test starts from its own application
        MyApplication.isgold = false;
        AppPrefs.instance = null;
    }

    /** A document filed by the app's import path (FilterProcessor, "original" filter): pages with large text. */
    private File makeDocument(String... texts) throws Exception {
        // The document folder that every page of this call is filed into.
        File doc = FileUtil.createDocumentDir(app, "Doc", "");
        for (int i = 0; i < texts.length; i++) {
            // A 900x400 white picture with 90-pixel black text on a baseline at y=230, large
            // enough for the ML recogniser test to find "INVOICE 42" in it.
            Bitmap bitmap = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(90);
            canvas.drawText(texts[i], 60, 230, paint);
            // Sources go to the cache folder as source0.jpg, source1.jpg and so on, one per page.
            File source = new File(app.getCacheDir(), "source" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(source);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            // page is the 1-based page number; both it and the 0-based index page - 1 are passed
            // to processDocumentFilters, and the tests later find the first page's file ending in
            // "001.jpg".
            final int page = i + 1;
            // on a worker, as FilterImagesService files its pages
            Thread worker = new Thread(() -> new FilterProcessor(app, null).processDocumentFilters(doc.getPath(),
                    source.getPath(), "row", 0, page - 1, page, 900, 400, BlurSize.BLURSIZE_BASE, 1, 2, 0, false, null));
            // Joining each worker before drawing the next page files the pages one at a time and
            // in their order.
            worker.start();
            waitFor(worker);
        }
        return doc;
    }

    /**
     * Joins with a 10 ms timeout so the main looper can be idled between tries; anything the
     * worker posts to the main thread runs meanwhile instead of waiting behind a blocked join.
     */
    private static void waitFor(Thread worker) throws InterruptedException {
        while (worker.isAlive()) {
            idle();
            worker.join(10);
        }
        // A last idle runs what the worker posted just before it ended.
        idle();
    }

    /** The row view at position, after the list has laid out its latest data. */
    private static View row(RecyclerView list, int position) {
        // Idling first applies pending adapter changes, so the layout below binds the latest data.
        idle();
        // A fixed 1080x1800 measure and layout makes the list bind view holders for the rows that
        // fit; findViewHolderForAdapterPosition gives null for a row not laid out, and .itemView
        // would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickOk() {
        // The app shows both the platform and the AppCompat AlertDialog, so the latest dialog is
        // clicked through whichever class it is.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs the work the positive button posted, so checks after clickOk see its result.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(Class<?> cls, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, value);
    }

    @Test
    public void theListOpensSelectsAndDeletesPages() throws Exception {
        File doc = makeDocument("ONE", "TWO", "THREE");
        // opened from the main list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The main list shows the document just made; a tap starts the page list for its folder
        // via the "path" extra.
        row(main.recyclerView, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ListImagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc.getPath(), open.getStringExtra("path"));
        ListImagesActivity activity = Robolectric.buildActivity(ListImagesActivity.class, open).setup().visible().get();
        RecyclerView list = activity.recyclerView;
        idle();
        assertEquals(3, list.getAdapter().getItemCount());

        // pages are added by the scan flow or from the device's pictures, into this document
        activity.cameraLayout.performClick();
        assertEquals(com.zalmerex.scanflow.ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.importLayout.performClick();
        assertEquals(LocalImageChooseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.shareLayout.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // reorder: the first page dragged onto the second takes page number 2
        String first = activity.files.get(0).fileName.substring(0, 21);
        // The reorder item switches reorder mode on; the same item below switches it off again.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.reorder));
        // No real drag gesture runs, so the callback is driven by hand: onMove swaps rows 0 and 1,
        // and the file check comes only after clearView, which ends the drag.
        ListImagesActivity.ReorderCallback drag = activity.new ReorderCallback();
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, list.findViewHolderForAdapterPosition(0));
        assertTrue(new File(doc, first + "002.jpg").exists());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.reorder));
        // Leaving reorder mode leaves the application's current document path on this document.
        assertEquals(activity.documentPath, MyApplication.getApplication(activity).getDocumentpath());

        // a tap opens the viewer at that page
        row(list, 1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagesGalleryActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens at the tapped row's position.
        assertEquals(1, viewer.getIntExtra("position", -1));

        // a long press starts selecting; a tap adds a page; delete removes both and renumbers the rest
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        assertEquals(2, activity.selectedFiles.size());
        activity.deleteLayout.performClick();
        clickOk();
        // Polls for at most 50 x 20 ms, about one second, while the delete runs with processing
        // set.
        for (int i = 0; i < 50 && activity.processing; i++) {
            Thread.sleep(20);
            idle();
        }
        String[] left = doc.list();
        assertEquals(1, left.length);
        assertTrue(left[0].endsWith("001.jpg"));
        assertFalse(activity.selectMode);
    }

    /** Waits, running the main looper, until done says so (background work that posts back). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1500 x 20 ms, about 30 seconds, before the assertion fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The page's text file is looked up by the page's file name; null means no text was saved for
     * it.
     */
    private static String textOf(String page) {
        String path = FileUtil.findTextPath(RuntimeEnvironment.getApplication(), new File(page).getName());
        return path == null ? null : FileUtil.readText(new File(path));
    }

    @Test
    public void theViewerRecognisesThePageText() throws Exception {
        File doc = makeDocument("INVOICE 42");
        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath())).setup().visible().get();
        String page = activity.pages.get(0).filePath;
        AppPrefs prefs = AppPrefs.getInstance(activity);

        // the first free try is announced; the OCR server's address is hidden, so that call fails
        activity.ocrLayout.performClick();
        // Confirms the first-free-try announcement, after which recognition starts.
        clickOk();
        await(() -> !activity.dialog.isShowing());
        // A failed call saves no text and does not use up a free try.
        assertNull(textOf(page));
        assertEquals(0, prefs.getFreeTryOcrTimes());

        // two free tries used: recognising again asks for the purchase
        prefs.prefs.edit().putInt("freetryocrtimes", 2).commit();
        activity.reocrLayout.performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(2, buy.getIntExtra("fromwhich", 0));
    }

    @Test
    public void aPageThatCannotBeReadEndsTheRecognitionAsFailed() throws Exception {
        File doc = makeDocument("INVOICE 42");
        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath())).setup().visible().get();
        // With hastryocr set there is no announcement to confirm, so the click goes straight to
        // recognition.
        AppPrefs.getInstance(activity).prefs.edit().putBoolean("hastryocr", true).commit();
        // the page's picture was left empty, e.g. when the storage ran full
        new FileOutputStream(activity.pages.get(0).filePath).close();
        activity.ocrLayout.performClick();
        // Checked right after the click with no wait: an unreadable page leaves no progress dialog
        // up.
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void theTextScreenSavesAndTheViewerCopiesAndSharesIt() throws Exception {
        File doc = makeDocument("PAGE");
        String page = FileUtil.loadFilesSortedByPage(app, doc.getPath()).get(0).filePath;
        // Only set up, not made visible: the save below is all this screen has to do.
        OcrViewActivity editor = Robolectric.buildActivity(OcrViewActivity.class,
                intent(OcrViewActivity.class, "imagepath", page)).setup().get();
        editor.textEdit.setText("edited text");
        editor.saveLayout.performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Text read back ends in a newline, as the later check on "second", written without one,
        // shows as well.
        assertEquals("edited text\n", textOf(page));

        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath())).setup().visible().get();
        // The read-text control shows because the page now has a saved text.
        assertEquals(View.VISIBLE, activity.readOcrLayout.getVisibility());
        // The text tab is tab 1; showImage false plus showCurrentView switches the viewer to the
        // text pager.
        activity.tabLayout.setCurrentTab(1);
        activity.showImage = false;
        activity.showCurrentView();
        idle();
        activity.ocrCopyLayout.performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals("edited text\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.ocrShareLayout.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, which carries the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("edited text\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // opened for editing again: a changed text is shown when the text screen answers RESULT_OK
        activity.editOcrLayout.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OcrViewActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.requestCode);
        // Overwrites the saved text directly, as if the text screen had changed it, before its
        // result is delivered.
        FileOutputStream out = new FileOutputStream(FileUtil.findTextPath(app, new File(page).getName()));
        out.write("second".getBytes());
        out.close();
        // Delivers RESULT_OK for request 1, which makes the viewer reload the text shown.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        // The text pager tags each page view with its position, so tag 0 is the first page.
        android.widget.TextView shown = activity.textPager.findViewWithTag(0).findViewById(R.id.text_tv);
        assertEquals("second\n", shown.getText().toString());
    }

    @Test
    public void theViewerTurnsRecropsAndDeletesPages() throws Exception {
        File doc = makeDocument("ONE", "TWO");
        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath()).putExtra("position", 1)).setup().visible().get();
        idle();
        String before = activity.pages.get(1).filePath;
        // The height before the turn equals the width after it, which shows a quarter turn.
        int height = BitmapFactory.decodeStream(new FileInputStream(before)).getHeight();
        activity.rotateLayout.performClick();
        await(() -> !activity.rotating && !activity.dialog.isShowing());
        String after = activity.pages.get(1).filePath;
        // The turned page is written to a new file and the old one removed; the last 8 characters,
        // page number and extension, stay, so the page keeps its place.
        assertFalse(new File(before).exists());
        assertEquals(height, BitmapFactory.decodeStream(new FileInputStream(after)).getWidth());
        assertEquals(after.substring(after.length() - 8), before.substring(before.length() - 8));

        // a turn that fails (the page went missing) takes the spinner down and leaves rotate on
        new File(after).delete();
        activity.rotateLayout.performClick();
        await(() -> !activity.rotating && !activity.dialog.isShowing());

        // the page count opens the page jump, which shows the page picked
        activity.pageNumText.performClick();
        idle();
        // Row 0 of the page jump's list picks page 1; the counter then reads "1/2".
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview), 0).performClick();
        clickOk();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("1/2", activity.pageNumText.getText().toString());
        activity.shareLayout.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.signatureLayout.performClick(); // no signature yet: draw one first
        Intent sign = shadowOf(activity).getNextStartedActivity();
        assertEquals(Signature_DrawActivity.class.getName(), sign.getComponent().getClassName());
        assertTrue(sign.getBooleanExtra("fromgallery", false));
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.recrop));
        Intent recrop = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoCropActivity.class.getName(), recrop.getComponent().getClassName());
        assertTrue(recrop.getBooleanExtra("recrop", false));
        // the text tab, seen before a delete, shows the pages left after it
        activity.showImage = false;
        activity.showCurrentView();
        activity.showImage = true;
        activity.showCurrentView();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.delete));
        clickOk();
        // The delete finishes in the background; the await runs the main looper until one page is
        // left.
        await(() -> activity.pages.size() == 1);
        activity.showImage = false;
        activity.showCurrentView();
        idle();
        assertEquals(1, activity.textPager.getAdapter().getCount());
    }

    @Test
    public void aSignatureIsDrawnWithPenAndWidthAndSaved() throws Exception {
        File doc = makeDocument("SIGN HERE");
        String page = FileUtil.loadFilesSortedByPage(app, doc.getPath()).get(0).filePath;
        Signature_DrawActivity activity = Robolectric.buildActivity(Signature_DrawActivity.class,
                intent(Signature_DrawActivity.class, "path", page).putExtra("fromgallery", true)).setup().visible().get();
        idle();
        activity.penWidthLayout.performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((android.widget.SeekBar) popup.getContentView().findViewById(R.id.seekbar)).setProgress(3);
        // The seek bar at progress 3 is stored as pen width 5.
        assertEquals(5, AppPrefs.getInstance(activity).prefs.getInt("penwidth", 0));
        activity.colorLayout.performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Tapping the third colour picks it and closes the popup.
        row((RecyclerView) popup.getContentView().findViewById(R.id.recyclerview), 2).performClick();
        assertEquals(2, activity.selectedColorIndex);
        assertFalse(popup.isShowing());

        long t = android.os.SystemClock.uptimeMillis();
        View pad = activity.signatureView;
        // Down, move and up share the down time t, so the view sees one stroke.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 140, 30, 0));
        activity.saveLayout.performClick();
        // Saving the stroke adds one signature file and opens the merge screen on the same page.
        assertEquals(1, FileUtil.loadSignatures(activity).size());
        Intent merge = shadowOf(activity).getNextStartedActivity();
        assertEquals(Signature_MergeActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals(page, merge.getStringExtra("path"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // decodeFile: see the note on the class
    public void aSignatureIsPlacedAndSavedIntoThePageByGoldUsersOnly() throws Exception {
        File doc = makeDocument("SIGN HERE");
        String page = FileUtil.loadFilesSortedByPage(app, doc.getPath()).get(0).filePath;
        // Two solid blue 120x40 PNG signatures are saved, so the merge screen lists two rows.
        Bitmap ink = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        ink.eraseColor(Color.BLUE);
        for (int i = 0; i < 2; i++) {
            FileOutputStream out = new FileOutputStream(FileUtil.createSignatureFile(app));
            ink.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            android.os.SystemClock.sleep(5);
        }
        Signature_MergeActivity activity = Robolectric.buildActivity(Signature_MergeActivity.class,
                intent(Signature_MergeActivity.class, "path", page)).setup().visible().get();
        idle();
        RecyclerView list = activity.signatureRecyclerView;
        row(list, 1).performClick();
        assertEquals(1, activity.selectedIndex);

        // delete one: long press, delete, confirm
        row(list, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_rl).performClick();
        clickOk();
        assertEquals(1, FileUtil.loadSignatures(activity).size());

        activity.addSignatureLayout.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult draw = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Signature_DrawActivity.class.getName(), draw.intent.getComponent().getClassName());
        // The new signature is drawn on a screen started for result with request code 11.
        assertEquals(11, draw.requestCode);

        // Without gold, saving starts the purchase screen and leaves the page file as it was.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        assertEquals(IAPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(page).exists());

        MyApplication.isgold = true; // this test's own purchase
        // a page that went missing is not reported as signed
        File away = new File(page + ".away");
        new File(page).renameTo(away);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        assertEquals(activity.getString(R.string.makefilerrore), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        away.renameTo(new File(page));
        // With the page back, the save writes the signed page as a new file with the same
        // page-number ending, removes the old one and finishes.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        assertTrue(activity.isFinishing());
        assertFalse(new File(page).exists());
        String[] pages = doc.list();
        assertEquals(1, pages.length);
        assertEquals(page.substring(page.length() - 8), pages[0].substring(pages[0].length() - 8));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // decodeFile: see the note on the class
    public void theSigningScreenTurnsWithNoSignatureLeft() throws Exception {
        File doc = makeDocument("SIGN HERE");
        String page = FileUtil.loadFilesSortedByPage(app, doc.getPath()).get(0).filePath;
        // A single blank signature; deleting it below leaves none.
        FileOutputStream out = new FileOutputStream(FileUtil.createSignatureFile(app));
        Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        org.robolectric.android.controller.ActivityController<Signature_MergeActivity> screen =
                Robolectric.buildActivity(Signature_MergeActivity.class, intent(Signature_MergeActivity.class, "path", page)).setup().visible();
        idle();
        row(screen.get().signatureRecyclerView, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_rl).performClick();
        clickOk();
        assertEquals(0, FileUtil.loadSignatures(app).size());
        // After the recreate there is no signature to place, so the view holds no bitmap and the
        // screen stays open.
        screen.recreate(); // the device is turned
        idle();
        assertNull(screen.get().signatureView.getImageBitmap());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void theViewerRecognisesThePageTextOnTheMlBranch() throws Exception {
        File doc = makeDocument("INVOICE 42");
        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath())).setup().visible().get();
        String page = activity.pages.get(0).filePath;
        AppPrefs prefs = AppPrefs.getInstance(activity);
        // usergoogleocr selects the ML recogniser; hastryocr skips the free-try announcement.
        prefs.prefs.edit().putBoolean("hastryocr", true).putBoolean("usergoogleocr", true).commit();
        activity.ocrLayout.performClick();
        await(() -> !activity.dialog.isShowing());
        // The recognised text is passed as the failure message, so a miss shows what was read.
        assertTrue(textOf(page), textOf(page).contains("INVOICE 42"));
        // A success uses up one free try, unlike the failures elsewhere, which leave the count at
        // 0.
        assertEquals(1, prefs.getFreeTryOcrTimes());
        assertEquals(View.VISIBLE, activity.readOcrLayout.getVisibility());
        // After recognition the text screen is started for result on this page.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OcrViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(page, viewer.getStringExtra("imagepath"));
    }

    @Test
    public void aPageTheMlBranchCannotReadEndsTheWait() throws Exception {
        File doc = makeDocument("WIDE");
        String page = FileUtil.loadFilesSortedByPage(app, doc.getPath()).get(0).filePath;
        // a panorama strip, wider than the recogniser takes (32767 pixels)
        Bitmap strip = Bitmap.createBitmap(33000, 40, Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(page);
        strip.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ImagesGalleryActivity activity = Robolectric.buildActivity(ImagesGalleryActivity.class,
                intent(ImagesGalleryActivity.class, "path", doc.getPath())).setup().visible().get();
        AppPrefs prefs = AppPrefs.getInstance(activity);
        prefs.prefs.edit().putBoolean("hastryocr", true).putBoolean("usergoogleocr", true).commit();
        activity.ocrLayout.performClick();
        await(() -> !activity.dialog.isShowing());
        assertNull(textOf(page));
        assertEquals(0, prefs.getFreeTryOcrTimes());
    }
}

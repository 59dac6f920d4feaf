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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.filemenu.FileUtil;
import app.pdf2.FilterProcessor;
import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

/** A document's pages: the page list, the viewer with its text, the text screen and signing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void notGold() {
        MyApplication.isgold = false;
    }

    /** A document filed by the app's import path (FilterProcessor, "original" filter): pages with large text. */
    private File makeDocument(String... texts) throws Exception {
        File doc = FileUtil.createDocumentDir(app, "Doc", "");
        for (int i = 0; i < texts.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(90);
            canvas.drawText(texts[i], 60, 230, paint);
            File source = new File(app.getCacheDir(), "source" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(source);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            final int page = i + 1;
            // on a worker, as FilterImagesService files its pages
            Thread worker = new Thread(() -> new FilterProcessor(app, null).processDocumentFilters(doc.getPath(),
                    source.getPath(), "row", 0, page - 1, page, 900, 400, BlurSize.BLURSIZE_BASE, 1, 2, 0, false, null));
            worker.start();
            waitFor(worker);
        }
        return doc;
    }

    private static void waitFor(Thread worker) throws InterruptedException {
        while (worker.isAlive()) {
            idle();
            worker.join(10);
        }
        idle();
    }

    /** The row view at position, after the list has laid out its latest data. */
    private static View row(RecyclerView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickOk() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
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
        ListImagesActivity activity = Robolectric.buildActivity(ListImagesActivity.class,
                intent(ListImagesActivity.class, "path", doc.getPath()).putExtra("name", "Doc")).setup().visible().get();
        RecyclerView list = activity.recyclerView;
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(activity.documentPath, MyApplication.getApplication(activity).getDocumentpath());

        // a tap opens the viewer at that page
        row(list, 1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagesGalleryActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));

        // a long press starts selecting; a tap adds a page; delete removes both and renumbers the rest
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        assertEquals(2, activity.selectedFiles.size());
        activity.deleteLayout.performClick();
        clickOk();
        for (int i = 0; i < 50 && activity.processing; i++) {
            Thread.sleep(20);
            idle();
        }
        String[] left = doc.list();
        assertEquals(1, left.length);
        assertTrue(left[0].endsWith("001.jpg"));
        assertFalse(activity.selectMode);
    }
}

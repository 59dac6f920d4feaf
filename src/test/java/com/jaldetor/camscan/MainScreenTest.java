package com.jaldetor.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.ui.activity.ListImagesActivity;
import com.jaldetor.camscan.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import app.util.ImageUtils;

/** The main screen's jobs, from MainActivity as the launcher starts it, on documents laid out as the app lays them out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A document of the given pages, made by the app's FileUtil, page names as FileUtil reads them. */
    static File document(Application app, String name, String folder, int pages, long modified) throws Exception {
        File dir = FileUtil.createDocumentDir(app, name, folder);
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(modified));
        for (int page = 1; page <= pages; page++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(page % 2 == 0 ? Color.GRAY : Color.rgb(30, 90, 160));
            try (OutputStream out = new FileOutputStream(new File(dir, time + ImageUtils.getPrefixCode(page) + "1" + ImageUtils.getSuffixCode(page) + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        dir.setLastModified(modified);
        return dir;
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ArrayList<String> names(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        RecyclerView list = activity.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.name_tv);
            if (row.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static String text(MainActivity activity, int position, int id) {
        return ((TextView) activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static void png(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theDocumentListShowsSortsSearchesAndOpens() throws Exception {
        MainActivity empty = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());

        long day = 24L * 3600 * 1000;
        document(app, "Invoice", "Work", 2, System.currentTimeMillis() - 3 * day);
        document(app, "Letter", null, 3, System.currentTimeMillis() - 2 * day);
        document(app, "Receipt", null, 1, System.currentTimeMillis() - day);

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        // the folder row (its document count), two blanks filling the grid row, then the documents by name
        assertEquals(Arrays.asList("Work", "Letter", "Receipt"), names(activity));
        assertEquals("1", text(activity, 0, R.id.num_tv));
        assertEquals("3", text(activity, 3, R.id.num_tv));
        assertEquals(ImageUtils.formatDate(new File(activity.files.get(3).mimeType).lastModified()), text(activity, 3, R.id.time_tv));
        // the thumbnail is the document's first page, loaded by Glide off the main thread
        ImageView thumbnail = activity.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageview);
        for (int i = 0; i < 100 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        png(activity.getWindow().getDecorView(), "main-list");

        // sort: name descending is saved as "sorttype" 1 and the list follows
        shadowOf(activity).clickMenuItem(R.id.sort);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.namedesc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppPrefs.getInstance(app).prefs.getInt("sorttype", -1));
        assertEquals(Arrays.asList("Work", "Receipt", "Letter"), names(activity));

        // search as you type: names in the root and one level into the folders
        shadowOf(activity).clickMenuItem(R.id.search);
        activity.searchEdit.setText("voi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Invoice"), names(activity));
        activity.onbackpress();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.searchEdit.getVisibility());
        assertEquals(Arrays.asList("Work", "Receipt", "Letter"), names(activity));

        // a folder opens the same screen on the folder; back leaves it
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), folder.getComponent().getClassName());
        MainActivity inFolder = start(folder);
        assertEquals("Work", inFolder.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Invoice"), names(inFolder));
        inFolder.onbackpress();
        assertTrue(inFolder.isFinishing());

        // a document opens its page list
        activity.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListImagesActivity.class.getName(), open.getComponent().getClassName());
        ListImagesActivity pages = Robolectric.buildActivity(ListImagesActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipt", pages.documentName);
        assertEquals(1, pages.files.size());
    }
}

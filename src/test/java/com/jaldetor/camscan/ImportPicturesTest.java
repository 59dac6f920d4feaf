/*
 * These Robolectric tests cover importing the device's pictures into the app. Each test writes
 * real JPEG files into the public Pictures directory, each one a minute newer than the last, and
 * registers a media provider so those files get content Uris. It then drives the screens by
 * clicking: the main screen, the chooser grid, the album popup, the full-screen gallery, or a
 * share intent. Finally it checks the intents and extras that were started, the application's page
 * list, and the saved preferences. setUp clears process-wide singletons before each test, and
 * assertBatch reads the started-service and started-activity queues in order.
 */
package com.jaldetor.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.jaldetor.camscan.ui.activity.AutoCropActivity;
import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;
import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.camscan.ui.activity.LocalImageGalleryActivity;
import com.jaldetor.camscan.ui.activity.MainActivity;
import com.jaldetor.camscan.ui.activity.MultiImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.filemenu.AppPrefs;
import app.model.ImageOptions;
import app.model.MediaStoreData;
import scan.process.GalleryRepository;

/** Importing the device's pictures, from the main screen's "choose photo". */
@RunWith(RobolectricTestRunner.class)
public class ImportPicturesTest {
    /**
     * Starting time in epoch milliseconds for the pictures. Each call to picture() adds 60000
     * first, so the first file is stamped 1700000060000 and the second 1700000120000. The media
     * store therefore sees them in a fixed order.
     */
    private long modified = 1700000000000L;

    @Before
    public void setUp() {
        // Without a provider under the media store authority, both the app's gallery queries and
        // uriOf would find no images.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Reading the pictures needs this permission, and under Robolectric it is denied until
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the process-wide holders start afresh, as in a new process
        GalleryRepository.instance = null;
        AppPrefs.instance = null;
        // Static fields outlive a single test in the same process, so the gold flag is reset along
        // with the singletons.
        MyApplication.isgold = false;
    }

    /** A picture of the device's pictures folder, in album folder album, newer than the last. */
    private File picture(String album, String name, int orientation) throws Exception {
        // The album name is this sub-folder's name, and the chooser shows it as the title, for
        // example "Camera". mkdirs does nothing if the folder already exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        dir.mkdirs();
        // A small dark bitmap is compressed so that the file is a real, decodable JPEG.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF orientation tag is written only for rotated pictures. ORIENTATION_ROTATE_90 is
        // what makes the crop screen receive a "defaultdegree" of 90.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        // The counter is advanced before stamping, so no two pictures share a modification time.
        modified += 60000;
        file.setLastModified(modified);
        return file;
    }

    /** The picture's Uri, as another app finds it in the media store. */
    private static Uri uriOf(File picture) {
        // Looks up the image row by its DATA path and builds the content Uri from its _ID, the
        // same form the app passes on. If the file was not indexed, the assertTrue fails.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{picture.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds. It idles the main looper each
     * round so results posted from background threads get delivered. If the condition never holds,
     * the final assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A RecyclerView creates view holders only after measure and layout. Without this,
     * findViewHolderForAdapterPosition returns null. 1080×1920 is used as an exact screen size.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The chooser, opened from the main screen's "choose photo", with its grid loaded. */
    private LocalImageChooseActivity openChooser() throws Exception {
        // Robolectric does not launch the next activity itself. The test reads the intent the
        // click started and builds the chooser from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.choose_photo_rl).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalImageChooseActivity.class.getName(), intent.getComponent().getClassName());
        final LocalImageChooseActivity chooser = Robolectric.buildActivity(LocalImageChooseActivity.class, intent)
                .setup().get();
        // The grid's adapter is set only once the background load has finished.
        await(() -> chooser.adapter != null);
        layout(chooser.recyclerView);
        return chooser;
    }

    /**
     * Taps the cell's check area, which selects the picture. Tapping its image instead opens the
     * gallery, as in theGalleryPagesThroughTheAlbumAndImportsWhatIsSelected.
     */
    private static void tapCheck(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selected_rl).performClick();
    }

    @Test
    public void onePictureChosenOpensTheCropWithItsUriAndRotation() throws Exception {
        File picture = picture("Camera", "IMG_1.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        LocalImageChooseActivity chooser = openChooser();

        // With only one album present, the title shows that album's name rather than the
        // all-photos label.
        assertEquals("Camera", chooser.titleText.getText().toString());
        assertEquals(1, chooser.adapter.getItemCount());
        tapCheck(chooser.recyclerView, 0);
        // The menu title carries the number of checked pictures.
        assertEquals("Import(1)", chooser.saveMenuItem.getTitle().toString());
        assertTrue(chooser.saveMenuItem.isEnabled());
        // The filter-and-crop bar stays hidden for a single picture and appears once two are
        // checked.
        assertEquals(View.GONE, chooser.bottomLayout.getVisibility());

        // A single picture goes to the crop screen, not the batch. The "filepath" extra holds the
        // content Uri string, not a file path.
        chooser.onOptionsItemSelected(chooser.saveMenuItem);
        Intent crop = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AutoCropActivity.class.getName(), crop.getComponent().getClassName());
        String uri = crop.getStringExtra("filepath");
        assertEquals(uriOf(picture).toString(), uri);
        // The EXIF ROTATE_90 tag written by picture() arrives here as 90 degrees.
        assertEquals(90, crop.getIntExtra("defaultdegree", 0));
        // The selection is cleared after the handoff, and the chooser itself stays open.
        assertTrue(chooser.selectedImages.isEmpty());
        assertFalse(chooser.isFinishing());
    }

    /** The start of FilterImagesService among the services started (the main screen starts others). */
    private static Intent startedFilterService(android.app.Activity from) {
        // The main screen starts other services as well, so the queue is drained until
        // FilterImagesService appears. If the queue runs out, the result is null and the assertion
        // fails.
        Intent service;
        do {
            service = shadowOf(from).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().equals(FilterImagesService.class.getName()));
        assertNotNull(service);
        return service;
    }

    /** The pictures a batch import hands on, and the batch screen it opens. */
    private static void assertBatch(android.app.Activity from, boolean autoCrop, int filter, File... pictures) {
        Intent service = startedFilterService(from);
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by accident.
        assertEquals(autoCrop, service.getBooleanExtra("autocrop", !autoCrop));
        assertEquals(filter, service.getIntExtra("defaultfilter", 0));
        Intent batch = shadowOf(from).getNextStartedActivity();
        assertEquals(MultiImagesActivity.class.getName(), batch.getComponent().getClassName());
        assertTrue(batch.getBooleanExtra("isnewadd", false));
        assertEquals(filter, batch.getIntExtra("defaultfilter", 0));
        List<String> tags = new ArrayList<>();
        // The page tags must equal the pictures' Uris, in the order the caller lists them.
        for (ImageOptions page : MyApplication.getApplication(from).getFiles()) {
            tags.add(page.tag);
        }
        List<String> uris = new ArrayList<>();
        for (File picture : pictures) {
            uris.add(uriOf(picture).toString());
        }
        assertEquals(uris, tags);
        // The choices are also persisted: the filter becomes the default progress and the crop
        // choice is stored under "isautocrop".
        assertTrue(from.isFinishing());
        AppPrefs prefs = AppPrefs.getInstance(from);
        assertEquals(filter, prefs.getDefaultProgress());
        assertEquals(autoCrop, prefs.prefs.getBoolean("isautocrop", !autoCrop));
    }

    @Test
    public void severalPicturesChosenByAlbumGoToTheBatchWithTheFilterAndCropChosen() throws Exception {
        File first = picture("Camera", "IMG_1.jpg", ExifInterface.ORIENTATION_NORMAL);
        picture("Screenshots", "SHOT_1.jpg", ExifInterface.ORIENTATION_NORMAL);
        File second = picture("Camera", "IMG_2.jpg", ExifInterface.ORIENTATION_NORMAL);
        LocalImageChooseActivity chooser = openChooser();
        // With two albums present, the title shows the all-photos label.
        assertEquals(chooser.getString(R.string.all), chooser.titleText.getText().toString());
        assertEquals(3, chooser.adapter.getItemCount());

        // the album popup: all photos, then the albums, largest first
        chooser.titleLayout.performClick();
        // Opening the album popup also shows the dimming backdrop.
        assertEquals(View.VISIBLE, chooser.backdrop.getVisibility());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView albums = popup.getContentView().findViewById(R.id.recyclerview);
        layout(albums);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) albums.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textview))
                    .getText().toString();
        }
        // The counts come from picture(): three in all, two in Camera and one in Screenshots.
        assertEquals(Arrays.asList(chooser.getString(R.string.all) + "(3)", "Camera(2)", "Screenshots(1)"),
                Arrays.asList(names));
        // Position 1 is Camera. The grid reloads asynchronously, so the test waits until it holds
        // Camera's two pictures.
        albums.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.all_lin).performClick();
        final LocalImageChooseActivity screen = chooser;
        await(() -> screen.adapter.getItemCount() == 2);
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, chooser.backdrop.getVisibility());
        assertEquals("Camera", chooser.titleText.getText().toString());

        // two pictures: the import count, the filter and crop bar
        layout(chooser.recyclerView);
        tapCheck(chooser.recyclerView, 0);
        tapCheck(chooser.recyclerView, 1);
        assertEquals("Import(2)", chooser.saveMenuItem.getTitle().toString());
        assertEquals(View.VISIBLE, chooser.bottomLayout.getVisibility());
        chooser.filterTypeLayout.performClick();
        assertEquals(View.VISIBLE, chooser.filterPanel.getVisibility());
        layout(chooser.filterRecycler);
        // Filter position 4 arrives as filter value 5 in assertBatch. The name shown is
        // filterNames[4].
        chooser.filterRecycler.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(View.GONE, chooser.filterPanel.getVisibility());
        assertEquals(chooser.filterNames[4], chooser.filterTypeText.getText().toString());
        // The crop box is clicked once here, and assertBatch then expects autocrop true.
        chooser.cropCheckBox.performClick();

        chooser.onOptionsItemSelected(chooser.saveMenuItem);
        // Cells 0 and 1 of Camera were checked in that order, which gives second then first.
        assertBatch(chooser, true, 5, second, first);
    }

    @Test
    public void theGalleryPagesThroughTheAlbumAndImportsWhatIsSelected() throws Exception {
        File first = picture("Camera", "IMG_1.jpg", ExifInterface.ORIENTATION_NORMAL);
        File second = picture("Camera", "IMG_2.jpg", ExifInterface.ORIENTATION_NORMAL);
        File third = picture("Camera", "IMG_3.jpg", ExifInterface.ORIENTATION_NORMAL);
        LocalImageChooseActivity chooser = openChooser();
        // Tapping the image of cell 1, rather than its check area, opens the gallery at that
        // picture.
        chooser.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageview).performClick();
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(LocalImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final LocalImageGalleryActivity gallery = Robolectric.buildActivity(LocalImageGalleryActivity.class, intent)
                .setup().get();
        await(() -> gallery.pagerAdapter != null);
        assertEquals(3, gallery.pagerAdapter.getCount());
        // The pager starts at the tapped position, and the title counts from 1 as
        // "position+1/total".
        assertEquals(1, gallery.viewPager.getCurrentItem());
        assertEquals("2/3", gallery.toolbar.getTitle().toString());

        // select and unselect the page shown, then select two
        gallery.selectedLayout.performClick();
        assertEquals("Import(1)", gallery.saveMenuItem.getTitle().toString());
        // The second tap unselects the page. With nothing selected, import is disabled.
        gallery.selectedLayout.performClick();
        assertFalse(gallery.saveMenuItem.isEnabled());
        gallery.selectedLayout.performClick();
        // Moving the pager updates the title to the new page.
        gallery.viewPager.setCurrentItem(2);
        assertEquals("3/3", gallery.toolbar.getTitle().toString());
        gallery.selectedLayout.performClick();
        assertEquals("Import(2)", gallery.saveMenuItem.getTitle().toString());
        // the chooser sees the same selection
        assertEquals(2, chooser.selectedImages.size());

        gallery.onOptionsItemSelected(gallery.saveMenuItem);
        // Nothing was chosen for filter or crop here, so filter 3 and crop off are the values the
        // gallery hands on without a choice. The pages selected were positions 1 then 2.
        assertBatch(gallery, false, 3, second, first);
    }

    @Test
    public void picturesSharedIntoTheAppOpenTheBatch() throws Exception {
        File first = picture("Camera", "IMG_1.jpg", ExifInterface.ORIENTATION_NORMAL);
        File second = picture("Download", "IMG_2.jpg", ExifInterface.ORIENTATION_NORMAL);
        // This is how another app shares several images: ACTION_SEND_MULTIPLE with a list of
        // stream Uris.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uriOf(first), uriOf(second))));
        // The manifest must route this intent to the batch screen.
        assertEquals(MultiImagesActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);
        MultiImagesActivity batch = Robolectric.buildActivity(MultiImagesActivity.class, send).setup().get();

        ArrayList<ImageOptions> pages = MyApplication.getApplication(batch).getFiles();
        assertEquals(2, pages.size());
        // Each page tag is a file path whose bytes equal the shared picture, kept in the order of
        // the stream list.
        assertTrue(Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(pages.get(0).tag).toPath())));
        assertTrue(Arrays.equals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(pages.get(1).tag).toPath())));
        assertNotNull(startedFilterService(batch));
    }

    @Test
    public void mediaStoreDataReadsBackWhatItWrote() {
        // Two items with different values in every field, so a field read into the wrong slot
        // would show up.
        List<MediaStoreData> items = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            MediaStoreData item = new MediaStoreData();
            item.rowId = i;
            item.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
            item.dateTaken = 1000L * i;
            item.dateModified = i;
            item.orientation = 90 * i;
            items.add(item);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(items);
        // The read position is rewound before reading back what was written.
        parcel.setDataPosition(0);
        List<MediaStoreData> read = parcel.createTypedArrayList(MediaStoreData.CREATOR);
        // The comparison goes through toString, so only the fields that toString prints are
        // checked.
        assertEquals(items.toString(), read.toString());
    }
}

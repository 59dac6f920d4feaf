/*
 * Builds document folders of JPEG pages the way the app names them, registers fake share targets
 * with the package manager, and drives the share dialogs, the more-menu actions and the resulting
 * intents. Export runs on background threads, so waitForStarted polls the shadow activity for the
 * next started intent while running the main looper. Each shared content URI is mapped back
 * through the FileProvider root to a file on disk. The test then reads those files with OpenPDF's
 * PdfReader or BitmapFactory to check page sizes, encryption, watermarks and JPEG content. The
 * static gold flag is cleared before and after every test.
 */
package app.filemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.lowagie.text.pdf.PdfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.model.ImageOptions;

/** Share and export of documents made as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class ShareExportTest {
    /**
     * The provider authority that every shared URI is expected to carry.
     */
    static final String AUTHORITY = "com.jaldetor.camscan.fileProvider";
    Activity activity;
    String docs;

    @Before
    public void setUp() throws Exception {
        MyApplication.isgold = false;
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map) cache.get(null)).clear();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // All documents live as subfolders of this path, which is also where FileUtil.loadItems
        // finds them.
        docs = FileUtil.getExternalDir(activity) + "/CamScan/Documents/";
    }

    @After
    public void tearDown() {
        MyApplication.isgold = false;
    }

    /** A document folder with pages named as FileUtil reads them: 20-digit stamp (one per page),
     * page code, number. */
    File makeDocument(String name, String stamp, int code, int pages, int w, int h) throws Exception {
        File dir = new File(docs + name);
        dir.mkdirs();
        for (int i = 1; i <= pages; i++) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawColor(Color.rgb(20 * i, 120, 200));
            // The name is the first 19 stamp characters, then the page number, then the page code,
            // then the page number again as three digits. Page 2 with code 1 therefore ends in
            // "21002.jpg", so each page gets its own 20-digit stamp.
            FileOutputStream out = new FileOutputStream(new File(dir, stamp.substring(0, 19) + i + code + String.format("%03d", i) + ".jpg"));
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        return dir;
    }

    void addApp(String pkg, String cls, String type) {
        // One entry is registered for each of SEND and SEND_MULTIPLE, so the app is listed whether
        // the dialog queries for one file or for several.
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            ResolveInfo ri = new ResolveInfo();
            ri.nonLocalizedLabel = cls;
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = cls;
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = pkg;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), ri);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the export threads finish and their UI steps run. */
    Intent waitForStarted() throws Exception {
        // Up to 200 polls 50 ms apart give the export thread about ten seconds. A null return
        // makes the caller fail when it reads the intent.
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    void clickApp(int listId, int position) {
        clickRow((RecyclerView) dialogView(listId), position);
    }

    static void clickRow(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView has no child views, so getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(position).performClick();
    }

    File fileOf(Uri uri) {
        assertEquals(AUTHORITY, uri.getAuthority());
        assertTrue(uri.getPath().startsWith("/external_files/"));
        // Strips the "external_files" root from the URI path and resolves the rest under the app's
        // external directory.
        return new File(FileUtil.getExternalDir(activity), uri.getPath().substring("/external_files/".length()));
    }

    @Test
    public void sharesOnePdfPerSelectedDocumentAndRemembersTheApp() throws Exception {
        // Doc1 has two pages with code 2 and Doc2 has one page with code 1, so the two PDFs should
        // get different page sizes.
        makeDocument("Doc1", "20261212100000000000", 2, 2, 120, 160);
        makeDocument("Doc2", "20261212110000000000", 1, 1, 160, 120);
        addApp("org.example.reader", "org.example.reader.Send", "application/pdf");
        ArrayList<ImageOptions> selected = FileUtil.loadItems(activity, false, null, 0);
        assertEquals(2, selected.size());

        FileDialogs dialogs = new FileDialogs(activity);
        dialogs.showShareDialog(null, selected, false, false, null);
        idle();
        clickApp(R.id.recyclerview, 0);
        Intent chooser = waitForStarted();
        // The started intent is a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("org.example.reader.Send", send.getComponent().getClassName());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // each page takes the size its picture's name gives: code 2 A4, code 1 Letter
        PdfReader doc1 = new PdfReader(fileOf(uris.get(uris.get(0).getPath().contains("Doc1") ? 0 : 1)).getPath());
        PdfReader doc2 = new PdfReader(fileOf(uris.get(uris.get(0).getPath().contains("Doc1") ? 1 : 0)).getPath());
        assertEquals(2, doc1.getNumberOfPages());
        // 595 by 842 points is A4 and a width of 612 points is US Letter, each checked to within
        // one point.
        assertEquals(595f, doc1.getPageSize(2).getWidth(), 1f);
        assertEquals(842f, doc1.getPageSize(2).getHeight(), 1f);
        assertEquals(1, doc2.getNumberOfPages());
        assertEquals(612f, doc2.getPageSize(1).getWidth(), 1f);
        assertFalse(doc1.isEncrypted());

        // the chosen app is saved and comes back as a recent app
        FileDialogs again = new FileDialogs(activity);
        again.showShareDialog(null, selected, false, false, null);
        idle();
        // The app chosen in the first dialog is stored and shown in the second dialog's list of
        // recent apps.
        assertEquals(1, again.selectedApps.size());
        assertEquals("org.example.reader", again.selectedApps.get(0).subtitle);
        assertEquals(View.VISIBLE, dialogView(R.id.usedrecyclerview).getVisibility());
    }

    @Test
    public void sharesSmallJpgsAndTheTextOfAPageList() throws Exception {
        File doc = makeDocument("Doc1", "20261212100000000000", 2, 2, 300, 400);
        File picDir = new File(FileUtil.getExternalDir(activity) + "/CamScan/.Picture/");
        picDir.mkdirs();
        // The text file's name is a dot, then page 1's 20-digit stamp, then the page code 2. Only
        // the first page gets a text file.
        FileOutputStream txt = new FileOutputStream(new File(picDir, ".202612121000000000012.txt"));
        txt.write("page one text".getBytes());
        txt.close();
        addApp("org.example.images", "org.example.images.Send", "image/*");
        addApp("org.example.notes", "org.example.notes.Send", "text/*");
        ArrayList<ImageOptions> pages = FileUtil.loadFilesSortedByPage(activity, doc.getPath());

        FileDialogs dialogs = new FileDialogs(activity);
        dialogs.showShareDialog(null, pages, true, false, null);
        idle();
        dialogView(R.id.img_rl).performClick();
        // The image format and the small size are chosen before the app. The pictures are already
        // 300 wide, and the assertion below shows that width is kept.
        dialogView(R.id.small_rl).performClick();
        idle();
        clickApp(R.id.recyclerview, 0);
        Intent send = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            File jpg = fileOf(uri);
            assertTrue(jpg.getPath().contains("/CamScan/Share/"));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(jpg.getPath(), bounds);
            assertEquals(300, bounds.outWidth);
            // a whole JPEG ends with the end-of-image marker
            byte[] bytes = java.nio.file.Files.readAllBytes(jpg.toPath());
            // A JPEG ends with the marker bytes FF D9, so checking the last byte shows the file
            // was written out in full.
            assertEquals((byte) 0xD9, bytes[bytes.length - 1]);
        }

        new FileDialogs(activity).showShareDialog(null, pages, true, false, null);
        idle();
        assertEquals(View.VISIBLE, dialogView(R.id.txt_rl).getVisibility());
        dialogView(R.id.txt_rl).performClick();
        idle();
        clickApp(R.id.recyclerview, 0);
        Intent text = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = text.getParcelableExtra(Intent.EXTRA_STREAM);
        // The text may come back as a single stream or as a list, so both forms are accepted.
        if (uri == null)
            uri = (Uri) text.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // Only page 1 has text, and it is written followed by a blank line into a file named after
        // the document.
        assertEquals("page one text\n\n", new String(java.nio.file.Files.readAllBytes(fileOf(uri).toPath())));
        assertTrue(fileOf(uri).getName().equals("Doc1.txt"));
    }

    void clickOk() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Images over each page of a PDF: the page's own, plus the watermark where there is one. */
    static int images(PdfReader reader, int page) {
        return reader.getPageN(page).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES)
                .getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT).size();
    }

    @Test
    public void goldPdfOfPagesHasPasswordWatermarkAndChosenPageSize() throws Exception {
        File doc = makeDocument("Doc1", "20261212100000000000", 2, 3, 300, 400);
        addApp("org.example.reader", "org.example.reader.Send", "application/pdf");
        AppPrefs prefs = AppPrefs.getInstance(activity);
        prefs.prefs.edit().putString("pdfpassword", "s3cret").commit();
        // The password option takes effect only for gold users, so the flag is set before the
        // switch is turned on.
        MyApplication.isgold = true; // this test's own purchase
        prefs.setPassword(true);
        ArrayList<ImageOptions> pages = FileUtil.loadFilesSortedByPage(activity, doc.getPath());

        FileDialogs dialogs = new FileDialogs(activity);
        dialogs.showShareDialog(null, pages, true, false, null);
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // the PDF options beside the password: page size A5, pages turned, and a watermark text
        sheet.findViewById(R.id.pagesize_rl).performClick();
        idle();
        // Row 3 of the page-size list is the one shown afterwards as "A5".
        clickApp(R.id.recyclerview, 3);
        clickOk();
        sheet.findViewById(R.id.pageoption_rl).performClick();
        idle();
        dialogView(R.id.pageoption2).performClick();
        sheet.findViewById(R.id.antitheft_rl).performClick();
        idle();
        ((android.widget.EditText) dialogView(R.id.edit_tv)).setText("COPY");
        clickOk();
        assertEquals("A5", ((android.widget.TextView) sheet.findViewById(R.id.pagesize_tv)).getText().toString());
        assertEquals("COPY", ((android.widget.TextView) sheet.findViewById(R.id.antitheft_tv)).getText().toString());
        sheet.findViewById(R.id.original_rl).performClick();
        clickRow((RecyclerView) sheet.findViewById(R.id.recyclerview), 0);
        Intent send = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        File pdf = fileOf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(new File(doc, "Doc1.pdf"), pdf);
        try {
            new PdfReader(pdf.getPath());
            throw new AssertionError("opened without the password");
        } catch (com.lowagie.text.exceptions.BadPasswordException expected) {
        }
        // The password stored in the preferences opens the file, and the crypto mode shows it was
        // encrypted with 128-bit AES.
        PdfReader reader = new PdfReader(pdf.getPath(), "s3cret".getBytes());
        assertEquals(3, reader.getNumberOfPages());
        // 128-bit AES, not 40-bit RC4
        assertEquals(com.lowagie.text.pdf.PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode());
        // A5 turned to landscape
        assertEquals(595f, reader.getPageSize(1).getWidth(), 1f);
        assertEquals(420f, reader.getPageSize(1).getHeight(), 1f);
        // the watermark is stamped once over every page, and no unprotected copy is left
        for (int i = 1; i <= 3; i++)
            assertEquals(2, images(reader, i));
        // Exactly one PDF is left in the folder, the encrypted one.
        assertEquals(1, doc.listFiles(new FileUtil.SuffixFilter(".pdf")).length);

        // turned off, the next PDF is plain
        new FileDialogs(activity).showShareDialog(null, pages, true, false, null);
        idle();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.antitheft_rl).performClick();
        idle();
        // This switch in the watermark dialog turns the watermark off, as isAntiTheft confirms.
        // The password and the A5 landscape size are kept, so the next file still needs the
        // password and is still 420 high.
        dialogView(R.id.setpassword).performClick();
        clickOk();
        assertFalse(prefs.isAntiTheft());
        clickRow((RecyclerView) sheet.findViewById(R.id.recyclerview), 0);
        send = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        reader = new PdfReader(fileOf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), "s3cret".getBytes());
        assertEquals(1, images(reader, 1));
        assertEquals(420f, reader.getPageSize(1).getHeight(), 1f);
    }

    @Test
    public void aLockedAppOpensThePurchaseScreenForFreeUsers() throws Exception {
        makeDocument("Doc1", "20261212100000000000", 2, 1, 120, 160);
        addApp("com.dropbox.android", "com.dropbox.android.Send", "application/pdf");
        // A password saved as switched on is reported off while the user is not gold.
        AppPrefs.getInstance(activity).prefs.edit().putString("pdfpassword", "s3cret").putBoolean("setpassword", true).commit();
        FileDialogs dialogs = new FileDialogs(activity);
        dialogs.showShareDialog(null, FileUtil.loadItems(activity, false, null, 0), false, false, null);
        idle();
        // free users have the password switched off
        assertFalse(AppPrefs.getInstance(activity).isPassword());
        dialogView(R.id.antitheft_rl).performClick();
        assertEquals(IAPActivity.class.getName(), waitForStarted().getComponent().getClassName());
        new FileDialogs(activity).showShareDialog(null, FileUtil.loadItems(activity, false, null, 0), false, false, null);
        idle();
        clickApp(R.id.recyclerview, 0);
        // The locked app's row carries the gold badge, and tapping it opens the purchase screen
        // without writing any PDF.
        assertEquals(View.VISIBLE, ((RecyclerView) dialogView(R.id.recyclerview)).getChildAt(0)
                .findViewById(R.id.gold_iv).getVisibility());
        Intent started = waitForStarted();
        assertEquals(IAPActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(new File(docs + "Doc1/Doc1.pdf").exists());

        MyApplication.isgold = true; // this test's own purchase
        new FileDialogs(activity).showShareDialog(null, FileUtil.loadItems(activity, false, null, 0), false, false, null);
        idle();
        clickApp(R.id.recyclerview, 0);
        Intent send = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Once gold is set, the same row shares the document's PDF straight to that app.
        assertEquals("com.dropbox.android", send.getComponent().getPackageName());
        assertEquals(new File(docs + "Doc1/Doc1.pdf"), fileOf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void moreMenuOpensPrintsSavesAndMailsTheSelectedDocument() throws Exception {
        makeDocument("Doc1", "20261212100000000000", 2, 2, 120, 160);
        ArrayList<ImageOptions> selected = FileUtil.loadItems(activity, false, null, 0);
        final ArrayList<String> calls = new ArrayList<>();
        // onOpen marks the end of the gallery save. onPermission grants at once, so no permission
        // dialog interrupts the actions.
        FileDialogs.ShareMenuCallback callback = new FileDialogs.ShareMenuCallback() {
            public void onOpen() { calls.add("open"); }
            public void onClose() { }
            public void onPermission(app.permission.PermissionHelper.PermissionCallback c) { c.onGranted(0); }
        };
        android.widget.PopupMenu popup = new android.widget.PopupMenu(activity, new View(activity));
        popup.inflate(R.menu.main_more_menu);
        new FileDialogs(activity).setupPopupMenu(popup, 1, selected, null, false, false, callback);

        // Open-in writes Doc1.pdf into the document folder and starts a VIEW intent with the PDF
        // type.
        popup.getMenu().performIdentifierAction(R.id.openin, 0);
        Intent view = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = fileOf(view.getData());
        assertEquals("Doc1.pdf", pdf.getName());
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());

        // print writes the same PDF and hands it to the print manager (which has no printer here)
        pdf.delete();
        popup.getMenu().performIdentifierAction(R.id.print, 0);
        // The loop waits until the PDF exists again and the progress dialog has closed, for at
        // most 100 passes of 50 ms.
        for (int i = 0; i < 100 && (!pdf.exists() || ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
        assertFalse("Print error!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        java.io.ByteArrayOutputStream[] gallery = new java.io.ByteArrayOutputStream[4];
        for (int i = 0; i < 4; i++) {
            gallery[i] = new java.io.ByteArrayOutputStream();
            // Streams are registered for image row ids 0 to 3, so whichever of these ids the
            // inserts get, the written bytes land in a buffer the test can sum.
            shadowOf(activity.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), gallery[i]);
        }
        popup.getMenu().performIdentifierAction(R.id.savegallery, 0);
        // The loop waits for the onOpen callback, for at most about five seconds.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("open", calls.get(0));
        // both pages went into the gallery whole, as JPEGs under their page names
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        long copied = 0;
        for (java.io.ByteArrayOutputStream out : gallery)
            copied += out.size();
        // The bytes written must equal the two page files' sizes added together, which shows each
        // JPEG was copied unchanged.
        assertEquals(new File(docs + "Doc1").listFiles(new FileUtil.JpgNameFilter())[0].length()
                + new File(docs + "Doc1").listFiles(new FileUtil.JpgNameFilter())[1].length(), copied);
        assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString("mime_type"));

        AppPrefs.getInstance(activity).prefs.edit().putString("defaultemail", "me@example.org").commit();
        addApp("org.example.mail", "org.example.mail.Compose", "application/pdf");
        addApp("org.example.chat", "org.example.chat.Send", "application/pdf");
        popup.getMenu().performIdentifierAction(R.id.emailme, 0);
        idle();
        RecyclerView apps = (RecyclerView) dialogView(R.id.recyclerview);
        // Two apps accept PDFs, but the mail-me list shows only one, the mail app, as the package
        // check below confirms.
        assertEquals(1, apps.getAdapter().getItemCount());
        clickApp(R.id.recyclerview, 0);
        Intent mail = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("me@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("org.example.mail", mail.getComponent().getPackageName());
    }

    @Test
    public void xmpOptionsTestTheirOwnBits() throws Exception {
        // Each option class is given one bit value that should set its flag and another that
        // should not.
        assertTrue(new xmp.option.PropertyOptions(0x20).isQualifier());
        assertFalse(new xmp.option.PropertyOptions(0x40).isQualifier());
        assertTrue(new xmp.option.SerializeOptions(0x40).isUseCompactFormat());
        assertFalse(new xmp.option.SerializeOptions(0x100).isUseCompactFormat());
    }
}

/*
 * These Robolectric tests cover the main screen, run at a fixed phone size with native graphics so
 * that real bitmaps are decoded. document() builds document folders through the app's FileUtil,
 * with page files named the way FileUtil reads them. start() builds MainActivity from an intent
 * and flushes its posted work. The tests cover the document list (sorting, searching, opening
 * folders and documents), folder creation and renaming, the selection actions (merge, delete,
 * move, copy, rename), and the prompts (rating, scan limit, purchase, sharing, fax offer,
 * feedback). The helpers read the list's rows and the latest dialog, and they idle the main looper
 * so background results reach the screen.
 */
package com.jaldetor.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.zalmerex.scanflow.ScanActivity;

import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;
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
import app.model.ImageOptions;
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
        // The page names start with the modification time to the millisecond, for example 17
        // digits in yyyyMMddHHmmssSSS form. The page's prefix and suffix codes and a "1" follow.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(modified));
        for (int page = 1; page <= pages; page++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            // Even pages are grey and odd pages blue, so neighbouring pages differ.
            new Canvas(bitmap).drawColor(page % 2 == 0 ? Color.GRAY : Color.rgb(30, 90, 160));
            try (OutputStream out = new FileOutputStream(new File(dir, time + ImageUtils.getPrefixCode(page) + "1" + ImageUtils.getSuffixCode(page) + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Writing the pages changes the directory's modification time, so the stamp is set only
        // after they are written.
        dir.setLastModified(modified);
        return dir;
    }

    /**
     * setup() runs create, start and resume. Idling then delivers whatever the screen posted while
     * starting.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only attached children are read, so the result is the rows currently laid out. Hidden rows
     * and rows with an empty name (the grid's filler cells) are skipped, leaving just folder and
     * document names.
     */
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

    static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Idles first so that pending adapter updates are bound. A position that is not laid out
     * returns null, and the call then throws.
     */
    static View row(MainActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Used only for AlertDialogs. The sort, rate and fax dialogs are read through ShadowDialog
     * directly as plain Dialogs.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the background work the screen started has reported back. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int position, int id) {
        return ((TextView) activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theDocumentListShowsSortsSearchesAndOpens() throws Exception {
        // With no documents, the empty view shows.
        MainActivity empty = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());

        // One day is 86,400,000 ms, so Invoice, Letter and Receipt are three, two and one days
        // old.
        long day = 24L * 3600 * 1000;
        document(app, "Invoice", "Work", 2, System.currentTimeMillis() - 3 * day);
        document(app, "Letter", null, 3, System.currentTimeMillis() - 2 * day);
        document(app, "Receipt", null, 1, System.currentTimeMillis() - day);

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        // the ads are stand-ins that never fill: no ad row, no interstitial
        for (ImageOptions item : activity.files) {
            assertFalse(item.isAd);
        }
        assertNull(activity.interstitialAd);
        // the folder row (its document count), two blanks filling the grid row, then the documents by name
        assertEquals(Arrays.asList("Work", "Letter", "Receipt"), names(activity));
        // Row 0 is the Work folder, and its count is its one document. Row 3 is Letter, whose
        // count is its three pages.
        assertEquals("1", text(activity, 0, R.id.num_tv));
        assertEquals("3", text(activity, 3, R.id.num_tv));
        // The time text is the document folder's modification time, formatted by ImageUtils.
        assertEquals(ImageUtils.formatDate(new File(activity.files.get(3).filePath).lastModified()), text(activity, 3, R.id.time_tv));
        // the thumbnail is the document's first page, loaded by Glide off the main thread
        ImageView thumbnail = activity.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageview);
        // Waits up to 100 × 50 ms for the loaded bitmap to replace the placeholder.
        for (int i = 0; i < 100 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        // sort: name descending is saved as "sorttype" 1 and the list follows
        shadowOf(activity).clickMenuItem(R.id.sort);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.namedesc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppPrefs.getInstance(app).prefs.getInt("sorttype", -1));
        // The folder stays first whatever the order, and the documents follow in descending name
        // order.
        assertEquals(Arrays.asList("Work", "Receipt", "Letter"), names(activity));

        // search as you type: names in the root and one level into the folders
        shadowOf(activity).clickMenuItem(R.id.search);
        activity.searchEdit.setText("voi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Invoice"), names(activity));
        // Going back closes the search field and restores the full sorted list.
        activity.onbackpress();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.searchEdit.getVisibility());
        assertEquals(Arrays.asList("Work", "Receipt", "Letter"), names(activity));

        // a folder opens the same screen on the folder; back leaves it
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), folder.getComponent().getClassName());
        // The folder screen is started from the intent the click produced, and it lists only the
        // folder's documents.
        MainActivity inFolder = start(folder);
        assertEquals("Work", inFolder.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Invoice"), names(inFolder));
        inFolder.onbackpress();
        // Back inside a folder finishes that screen.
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

    @Test
    public void aNewFolderNeedsAFreeNameAndAFolderIsRenamed() throws Exception {
        document(app, "Invoice", "Work", 1, System.currentTimeMillis());
        MainActivity activity = start(main());
        shadowOf(activity).clickMenuItem(R.id.newfolder);
        AlertDialog dialog = latest();
        EditText name = dialog.findViewById(R.id.edit_tv);
        // The name field starts with a default name.
        assertEquals("New folder", name.getText().toString());
        name.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.filenameisrequired), ShadowToast.getTextOfLatestToast());
        name.setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name that belongs to an existing folder gets a different message from the rename case
        // below.
        assertEquals(activity.getString(R.string.folderexisted), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.newfolder);
        ((EditText) latest().findViewById(R.id.edit_tv)).setText("Taxes");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no root documents, only the two folders are listed, with Taxes first.
        assertEquals(Arrays.asList("Taxes", "Work"), names(activity));

        // inside a folder the menu renames it; a taken name is refused
        MainActivity inFolder = start(new Intent().putExtra("fromfolder", true).putExtra("foldername", "Work"));
        shadowOf(inFolder).clickMenuItem(R.id.rename);
        assertEquals("Work", ((EditText) latest().findViewById(R.id.edit_tv)).getText().toString());
        ((EditText) latest().findViewById(R.id.edit_tv)).setText("Taxes");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Renaming to another folder's name is refused with the nameexist toast.
        assertEquals(activity.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
        shadowOf(inFolder).clickMenuItem(R.id.rename);
        ((EditText) latest().findViewById(R.id.edit_tv)).setText("Office");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", inFolder.toolbar.getTitle().toString());
        // The folder directory is renamed together with its documents. Folders live under
        // CamScan/Folders and root documents under CamScan/Documents.
        assertTrue(new File(app.getExternalFilesDir(""), "CamScan/Folders/Office/Invoice").isDirectory());
        assertEquals(Arrays.asList("Invoice"), names(inFolder));
    }

    @Test
    public void selectedDocumentsAreMergedDeletedMovedCopiedAndRenamed() throws Exception {
        // The root documents are one second apart, with Letter the oldest.
        long now = System.currentTimeMillis();
        document(app, "Invoice", "Work", 1, now);
        document(app, "Letter", null, 3, now - 4000);
        document(app, "Memo", null, 2, now - 3000);
        document(app, "Notes", null, 1, now - 2000);
        document(app, "Receipt", null, 1, now - 1000);
        File docs = new File(app.getExternalFilesDir(""), "CamScan/Documents");
        File work = new File(app.getExternalFilesDir(""), "CamScan/Folders/Work");
        MainActivity a = start(main());
        // rows: Work, two blanks, Letter, Memo, Notes, Receipt
        row(a, 3).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isSelectionMode);
        assertEquals(View.VISIBLE, a.showBottomLayout.getVisibility());
        assertEquals("1 selected", a.toolbar.getTitle().toString());
        // One document can be moved or deleted. Merging needs more than one document.
        assertTrue(a.moveLayout.isEnabled() && a.deleteLayout.isEnabled() && !a.mergeLayout.isEnabled());
        // Adding the folder to the selection disables move and merge.
        row(a, 0).performClick();
        assertFalse(a.moveLayout.isEnabled() || a.mergeLayout.isEnabled());
        // Select-all takes all five rows, the folder and four documents, and the menu item turns
        // into deselect-all. A second click clears the selection and disables the actions.
        shadowOf(a).clickMenuItem(R.id.selected);
        assertEquals(5, a.selectedFiles.size());
        assertEquals(a.getString(R.string.action_deselectedall), a.selectAllItem.getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.selected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.selectedFiles.size());
        assertFalse(a.deleteLayout.isEnabled() || a.shareLayout.isEnabled() || a.moreLayout.isEnabled());

        // merge Letter and Memo: a name of another document is refused
        row(a, 3).performClick();
        row(a, 4).performClick();
        assertTrue(a.mergeLayout.isEnabled());
        a.mergeLayout.performClick();
        EditText name = latest().findViewById(R.id.edit_tv);
        // The merge name defaults to the first selected document.
        assertEquals("Letter", name.getText().toString());
        name.setText("Notes");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
        name.setText("Both");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !a.isSelectionMode);
        // Both holds Letter's three pages plus Memo's two, and Memo's folder is gone.
        assertEquals(5, new File(docs, "Both").list().length);
        assertFalse(new File(docs, "Memo").exists());
        assertEquals(Arrays.asList("Work", "Both", "Notes", "Receipt"), names(a));

        // delete Receipt, after the confirmation
        row(a, 5).performLongClick();
        a.deleteLayout.performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !a.isSelectionMode);
        assertFalse(new File(docs, "Receipt").exists());

        // move Notes into the folder Work: the targets are the folders
        row(a, 4).performLongClick();
        a.moveLayout.performClick();
        RecyclerView targets = latest().findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, targets.getChildCount());
        targets.getChildAt(0).performClick();
        idleUntil(() -> !a.isSelectionMode);
        assertTrue(new File(work, "Notes").isDirectory());
        assertEquals(Arrays.asList("Work", "Both"), names(a));

        // the more-menu: copy Both into Work (folders and the root are offered), then rename it
        row(a, 3).performLongClick();
        a.moreLayout.performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.copy));
        targets = latest().findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // Copy offers two targets, and the first of them is Work.
        assertEquals(2, targets.getChildCount());
        targets.getChildAt(0).performClick();
        idleUntil(() -> !a.isSelectionMode);
        // The copy has all five pages and the original stays at the root.
        assertEquals(5, new File(work, "Both").list().length);
        assertTrue(new File(docs, "Both").isDirectory());
        row(a, 3).performLongClick();
        a.moreLayout.performClick();
        more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.rename));
        ((EditText) latest().findViewById(R.id.edit_tv)).setText("Minutes");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(docs, "Minutes").isDirectory());
        assertEquals(Arrays.asList("Work", "Minutes"), names(a));
    }

    @Test
    public void thePromptsOfTheMainScreen() throws Exception {
        document(app, "Letter", null, 1, System.currentTimeMillis());
        document(app, "Receipt", null, 1, System.currentTimeMillis());
        SharedPreferences prefs = AppPrefs.getInstance(app).prefs;
        // the third launch (odd), two documents, the rate dialog never shown; a limit of two scans
        prefs.edit().putLong("cometimes", 2).putInt("maxscans", 2).commit();
        Locale.setDefault(Locale.US);
        MainActivity a = start(main());
        // With these preferences, the rate dialog is shown as soon as the screen starts.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rate_rl).performClick();
        // Tapping rate stores 3 in "ratetimes" and opens the app's store page.
        assertEquals(3, prefs.getInt("ratetimes", 0));
        assertEquals("https://play.google.com/store/apps/details?id=com.jaldetor.camscan", shadowOf(a).getNextStartedActivity().getDataString());

        // the scan limit opens the purchase screen (fromwhich 0); under it the scan flow starts
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.takePhotoLayout.performClick();
        // With two documents and a limit of two, both take-photo and choose-photo open the
        // purchase screen instead.
        assertEquals(0, purchase(a).getIntExtra("fromwhich", -1));
        a.choosePhotoLayout.performClick();
        assertEquals(0, purchase(a).getIntExtra("fromwhich", -1));
        prefs.edit().putInt("maxscans", 100).commit();
        // Once the limit is raised, taking a photo starts the scan flow.
        a.takePhotoLayout.performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the buy bar shows with two documents (fromwhich 7); the special offer (8)
        assertEquals(View.VISIBLE, a.buyLayout.getVisibility());
        a.buyLayout.performClick();
        assertEquals(7, purchase(a).getIntExtra("fromwhich", -1));
        prefs.edit().putBoolean("showsale", true).commit();
        // Called after the preference write so that the menu item reflects "showsale" before it is
        // checked.
        a.updateSpecialOfferItem();
        assertTrue(a.specialOfferItem.isVisible());
        shadowOf(a).clickMenuItem(R.id.specialoffer);
        assertEquals(8, purchase(a).getIntExtra("fromwhich", -1));

        // share the app: a chooser of the store link
        shadowOf(a).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.jaldetor.camscan"));

        // the fax offer (a listed country, the fax app not installed): its download button
        assertTrue(a.faxItem.isVisible());
        shadowOf(a).clickMenuItem(R.id.fax);
        Dialog fax = ShadowDialog.getLatestDialog();
        // Opening the fax offer sets "showfaxtimes" to 1. Tapping download sets it to 3 and hides
        // both the dialog and the menu item.
        assertEquals(1, prefs.getInt("showfaxtimes", 0));
        fax.findViewById(R.id.download_rl).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.appll.superfax", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(3, prefs.getInt("showfaxtimes", 0));
        assertFalse(fax.isShowing() || a.faxItem.isVisible());
    }

    @Test
    public void feedbackFromTheRateDialogOffersTheMailApps() throws Exception {
        AppPrefs.instance = null; // the preferences singleton outlives each test's application
        document(app, "Letter", null, 1, System.currentTimeMillis());
        document(app, "Receipt", null, 1, System.currentTimeMillis());
        // The same launch count as in thePromptsOfTheMainScreen, so the rate dialog appears on
        // start.
        AppPrefs.getInstance(app).prefs.edit().putLong("cometimes", 2).commit();
        // a mail app as mail apps register: sending plain text
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        // The activity and its SEND text/plain filter are both registered so the package manager
        // resolves mail apps to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        MainActivity a = start(main());
        ShadowDialog.getLatestDialog().findViewById(R.id.feedback_rl).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback intent inside the chooser is aimed at the registered mail package and
        // carries the recipient address as its first EXTRA_EMAIL entry.
        assertEquals("org.example.mail", feedback.getPackage());
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Takes the next started activity off the queue and checks that it is the purchase screen. The
     * caller then reads "fromwhich", and later checks see the next intent.
     */
    static Intent purchase(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}

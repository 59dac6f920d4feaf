/*
 * Drives the backup feature through its screens and service under Robolectric: choosing a target
 * from settings, backing up to a file the user picks, restoring from it, reaching Google Drive
 * when no server answers, and the progress of Drive's chunked upload. Each test builds activities,
 * feeds them results for the intents they start, and runs the BackUpService they start by hand,
 * because Robolectric only records started services. Work done on other threads is awaited with
 * waitFor, which polls a condition while idling the main looper so posted UI updates land.
 * makeDocument fills documents with the relative paths the zip and restore checks compare against.
 */
package com.jaldetor.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.jaldetor.camscan.services.BackUpService;
import com.jaldetor.camscan.ui.activity.BackUpActivity;
import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.jaldetor.camscan.ui.activity.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.drive.BackupRestoreTask;
import app.drive.DriveBackupManager;
import app.drive.listener.ProgressListener;
import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import app.settings.SettingsFragment;
import app.util.ImageUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for every test, so this list starts empty each time;
     * makeDocument adds two paths per page, both relative to root(): the page image and its copy
     * under CamScan/.Picture.
     */
    private final List<String> documents = new ArrayList<>();

    @Before
    public void setUp() {
        // AppPrefs keeps a static singleton; clearing it makes getInstance build a new one over
        // this test's application rather than reuse one made over an earlier test's application.
        AppPrefs.instance = null;
    }

    @After
    public void tearDown() {
        // isinback is static, so it is reset here to keep a test that stops mid-backup from
        // breaking the next test's checks that it is false once a backup has ended.
        MyApplication.isinback = false;
    }

    /** Job 1: Settings' backup item leads through the target choice to the backup screen. */
    @Test
    public void settingsBackupItemChoosesTheTargetAndOpensTheBackupScreen() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // SettingsFragment is a platform fragment placed in android.R.id.content, so it is found
        // through getFragmentManager.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceClick(fragment.backupPref);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackUpChooseActivity.class.getName(), next.getComponent().getClassName());

        BackUpChooseActivity choose = Robolectric.buildActivity(BackUpChooseActivity.class, next).setup().get();
        // Idling lets the recycler view bind and lay out its rows, so getChildAt has children to
        // click.
        idle();
        // Google Drive first asks for a sign-in; the picked account opens the backup screen.
        choose.recyclerView.getChildAt(0).performClick();
        // Row 0 leads to backup method 1 and row 1 to method 2, as the stored values checked below
        // show.
        choose.nextLayout.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(BackUpChooseActivity.REQUEST_SIGN_IN, signIn.requestCode);
        // receiveResult delivers the sign-in result to the chooser's onActivityResult with the
        // account name under AccountManager.KEY_ACCOUNT_NAME, as if the account picker had
        // returned.
        shadowOf(choose).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
        assertEquals(BackUpActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppPrefs.getInstance(context).getBackupMethod());
        // This device needs none.
        choose = Robolectric.buildActivity(BackUpChooseActivity.class, next).setup().get();
        // A new chooser from the same intent makes the second choice start from a fresh screen.
        idle();
        choose.recyclerView.getChildAt(1).performClick();
        choose.nextLayout.performClick();
        // For method 2 the backup screen opens straight from the click, with no sign-in request in
        // between.
        assertEquals(BackUpActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AppPrefs.getInstance(context).getBackupMethod());
        assertTrue(choose.isFinishing());
    }

    /** Jobs 1-3 on this device: the backup zip holds every document, a restore brings them back. */
    @Test
    public void localBackupHoldsAllDocumentsAndRestoreBringsThemBack() throws Exception {
        // Three pages in all, one document in a folder and one without, give six expected paths.
        makeDocument("Receipt", null, 2);
        makeDocument("Letter", "Work", 1);
        AppPrefs.getInstance(context).setBackupMethod(2);
        BackUpActivity activity = Robolectric.buildActivity(BackUpActivity.class).setup().get();

        // Back up now, with the original images; the user picks where the zip goes.
        activity.backupLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.yes_rl).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picked target is a file: Uri in the cache directory, so the service writes a real
        // file that ZipFile can open afterwards.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        final File zip = new File(context.getCacheDir(), "picked_backup.zip");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The activity only asks for BackUpService to start; runService creates and starts it
        // here.
        runService(shadowOf(activity).getNextStartedService());
        // Completion is told by a notification in the CamScan channel carrying the backupcomplete
        // text; waitFor polls for it for about ten seconds.
        waitFor(() -> camScanNotification(R.string.backupcomplete));
        assertFalse(MyApplication.isinback);

        List<String> entries = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                entries.add(e.nextElement().getName());
            }
        }
        // Each recorded path, page images and their .Picture copies, must be a zip entry named
        // relative to the external files root.
        for (String doc : documents) {
            assertTrue(doc + " in " + entries, entries.contains(doc));
        }
        assertTrue(activity.lastTimeText.getText().toString().startsWith("Last backup: "));

        // Everything is lost, then restored from the picked backup.
        FileUtil.deletePath(context, root() + "/CamScan");
        // The restore is not run through runService; the test only waits for the status text to
        // show restorecomplete after the picked zip is returned.
        activity.restoreLayout.performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> activity.statusText.getText().toString().equals(context.getString(R.string.restorecomplete)));
        // Restored files must be back at the same relative paths they had in the zip.
        for (String doc : documents) {
            assertTrue(doc, new File(root(), doc).isFile());
        }

        // A place that can't be written to ends in the failure result.
        activity.backupLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.yes_rl).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gone/ folder does not exist, so the output cannot be opened; the service must end
        // with the backupfail notification and still clear isinback.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(context.getCacheDir(), "gone/picked_backup.zip"))));
        runService(shadowOf(activity).getNextStartedService());
        waitFor(() -> camScanNotification(R.string.backupfail));
        assertFalse(MyApplication.isinback);
    }

    /** Job 2 to a picked file that can't be saved: the backup is not told complete. */
    @Test
    public void localBackupThatCannotBeSavedIsNotToldComplete() throws Exception {
        makeDocument("Receipt", null, 2);
        AppPrefs.getInstance(context).setBackupMethod(2);
        BackUpActivity activity = Robolectric.buildActivity(BackUpActivity.class).setup().get();
        activity.backupLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.yes_rl).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The shadow content resolver hands out the stream registered for this exact Uri, so no
        // real provider is needed.
        Uri target = Uri.parse("content://org.example.documents/backup.zip");
        final boolean[] closed = {false};
        // the document's provider saves the file on close, and the disk is full
        shadowOf(context.getContentResolver()).registerOutputStream(target, new java.io.ByteArrayOutputStream() {
            public void close() throws java.io.IOException {
                // Every write succeeds and the failure comes only from close, so a backup that
                // ignores the close error would report success.
                closed[0] = true;
                throw new java.io.IOException("No space left on device");
            }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(target));
        runService(shadowOf(activity).getNextStartedService());
        // Waiting on closed shows the service reached the close, and on isinback that it finished;
        // only then is the missing complete notification meaningful.
        waitFor(() -> closed[0] && !MyApplication.isinback);
        assertFalse(camScanNotification(R.string.backupcomplete));
    }

    /** Job 4: Drive can't be reached; backup and listing end in their failure results, the zip restores. */
    @Test
    public void driveBackupAndRestoreEndInTheirFailureResults() throws Exception {
        // One page gives two paths: documents.get(0) is the page image and documents.get(1) its
        // .Picture copy.
        makeDocument("Invoice", null, 1);
        AppPrefs.getInstance(context).setBackupMethod(1);
        BackUpActivity activity = Robolectric.buildActivity(BackUpActivity.class).setup().get();

        // The first backup asks for a Google account; the user picks one and backs up again.
        activity.backupLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.no_rl).performClick();
        // With no signed-in account the first Drive backup starts the sign-in flow instead of the
        // service.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BackUpActivity.REQUEST_SIGN_IN, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
        assertEquals(context.getString(R.string.loginsuccessful), ShadowToast.getTextOfLatestToast());
        activity.backupLayout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.no_rl).performClick();
        // Once signed in, a backup starts the service directly with no further sign-in request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        runService(shadowOf(activity).getNextStartedService());
        // No Drive server answers, so the backup ends in backupfail, yet the zip built for the
        // upload stays in Download.
        waitFor(() -> camScanNotification(R.string.backupfail));
        assertFalse(MyApplication.isinback);
        File zip = new File(root(), "Download/CameraScanner_backup.zip");
        assertTrue(zip.isFile());

        activity.restoreLayout.performClick();
        // Listing backups on Drive fails the same way and is shown as restorefail.
        waitFor(() -> activity.statusText.getText().toString().equals(context.getString(R.string.restorefail)));

        // The downloaded backup (here the zip the upload left) is unpacked with progress.
        FileUtil.deletePath(context, root() + "/CamScan");
        // Pointing the helper's backupDir at Download lets BackupRestoreTask unpack the zip the
        // failed upload left, as if it had been downloaded.
        activity.backupModel.driveHelper.backupDir = root() + "/Download/";
        new BackupRestoreTask(activity.backupModel.driveHelper).run();
        waitFor(() -> activity.statusText.getText().toString().equals(context.getString(R.string.restorecomplete)));
        // One entry is restored: the page image comes back but its .Picture copy does not, and the
        // zip is deleted after unpacking.
        assertEquals(1, activity.restoreTotal);
        assertTrue(new File(root(), documents.get(0)).isFile());
        assertFalse(new File(root(), documents.get(1)).exists());
        assertFalse(zip.exists());

        // Signing out forgets the account and the target.
        activity.signOutLayout.performClick();
        // Sign-out completes on the main looper; afterwards the screen finishes, no account is
        // remembered and the backup method is back to 0.
        idle();
        assertTrue(activity.isFinishing());
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        assertEquals(0, AppPrefs.getInstance(context).getBackupMethod());
    }

    /** A Drive upload tells its percent for each chunk sent, and its end once at 100. */
    @Test
    public void uploadProgressIsToldForEachChunk() throws Exception {
        final List<String> told = new ArrayList<>();
        DriveBackupManager manager = new DriveBackupManager(context, new ProgressListener() {
            // Each progress call is recorded as code:value so the exact order of calls can be
            // compared as strings.
            public void onProgress(int code, int value) {
                told.add(code + ":" + value);
            }

            public void onResult(boolean success, String accountName) {
            }

            public void onFinished(boolean success) {
            }
        });
        // A stand-in of Drive's resumable upload: it keeps each chunk and answers 308 until the last.
        manager.driveService = new Drive.Builder(new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() {
                        // A request without Content-Range opens the resumable session; the
                        // Location header in the answer tells the client where to send the chunks.
                        String range = getFirstHeaderValue("Content-Range");
                        if (range == null) {
                            return new MockLowLevelHttpResponse().addHeader("Location", "https://upload.invalid/session");
                        }
                        // For a header such as bytes 0-262143/614400 this yields the last byte
                        // index 262143 and the total 614400.
                        String[] part = range.substring(range.indexOf('-') + 1).split("/");
                        // A chunk that ends before the last byte, as 262143 + 1 < 614400, gets 308
                        // with the range received so far, so the client sends the next chunk; the
                        // chunk ending at 614399 gets 200 with the file id as JSON.
                        if (Long.parseLong(part[0]) + 1 < Long.parseLong(part[1])) {
                            return new MockLowLevelHttpResponse().setStatusCode(308).addHeader("Range", "bytes=0-" + part[0]);
                        }
                        return new MockLowLevelHttpResponse().setContentType("application/json").setContent("{\"id\":\"zip1\"}");
                    }
                };
            }
        }, new GsonFactory(), null).build();
        // The trailing slash matters because the zip's file name is appended to backupDir
        // directly.
        manager.backupDir = context.getCacheDir().getPath() + "/";
        try (FileOutputStream out = new FileOutputStream(manager.backupDir + "CameraScanner_backup.zip")) {
            out.write(new byte[600 * 1024]);
        }
        Task<String> upload = manager.uploadBackup("folder1");
        waitFor(upload::isComplete);
        // The id comes from the final 200 answer; progress is 262144 and 524288 of 614400 bytes,
        // 42.7% and 85.3%, truncated to whole percents, with code 3 for each and code 4 once at
        // the end.
        assertEquals("zip1", upload.getResult());
        // 256 KB chunks of 600 KB: 42% and 85% on the way, then 100% and the end.
        assertEquals(Arrays.asList("3:42", "3:85", "3:100", "4:0"), told);

        // a zip over 25 MB goes up in whole 256 KB chunks too
        try (FileOutputStream out = new FileOutputStream(manager.backupDir + "CameraScanner_backup.zip")) {
            // 26 MB is exactly 104 chunks of 262144 bytes, so the last chunk also ends at the
            // final byte and gets the 200 answer.
            out.write(new byte[26 * 1024 * 1024]);
        }
        upload = manager.uploadBackup("folder1");
        waitFor(upload::isComplete);
        assertEquals("zip1", upload.getResult());
    }

    /**
     * Creates the document folder through FileUtil and writes one 40x60 JPEG per page, named from
     * a millisecond timestamp, ImageUtils' prefix and suffix codes for the page, and a 0 between
     * them.
     */
    private void makeDocument(String name, String folder, int pages) throws Exception {
        File dir = FileUtil.createDocumentDir(context, name, folder);
        for (int page = 1; page <= pages; page++) {
            Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
            // The red channel grows with the page, 20 on page 1 and 40 on page 2, so the pages
            // differ in content.
            new Canvas(bitmap).drawColor(Color.rgb(20 * page, 90, 200));
            String prefix = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ImageUtils.getPrefixCode(page) + 0;
            File file = new File(dir, prefix + ImageUtils.getSuffixCode(page) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            // saveBitmap is given the prefix, and the path recorded below expects its copy at
            // CamScan/.Picture/.<prefix>.jpg.
            FileUtil.saveBitmap(context, bitmap, prefix);
            // The + 1 drops the separator after root(), so paths start with the document folder,
            // as zip entry names do.
            documents.add(file.getPath().substring(root().length() + 1));
            documents.add("CamScan/.Picture/." + prefix + ".jpg");
        }
    }

    private void runService(Intent intent) {
        assertEquals(BackUpService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, which runs onStartCommand with the
        // intent the activity built.
        Robolectric.buildService(BackUpService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Fails at once if the CamScan channel is missing or any notification uses another channel,
     * and otherwise reports whether some notification's text equals the given string.
     */
    private boolean camScanNotification(int text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("CamScan"));
        boolean found = false;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertEquals("CamScan", n.getChannelId());
            // String.valueOf turns a missing text into "null", which never equals a real string,
            // instead of throwing.
            found |= context.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return found;
    }

    private String root() {
        // The empty type gives the app's top external files directory, under which CamScan and
        // Download live.
        return context.getExternalFilesDir("").getPath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 polls 50 ms apart, about ten seconds, idling the main looper each time so work
        // posted from other threads runs.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more so a timeout fails the test with an assertion instead
        // of passing quietly.
        assertTrue(condition.call());
    }
}

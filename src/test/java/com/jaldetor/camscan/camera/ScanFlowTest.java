/*
 * Follows the ways into the external scan flow from the main screen and from the multi-page
 * screen. It checks the ScanConfiguration each one sends and what the flow hands back. runFlow
 * checks that the caller started ScanActivity for a result under ScanFlow.SCAN_REQUEST_CODE,
 * builds the flow from that same intent, and idles the looper until the flow has run. In these
 * tests the flow always finishes with a licence error. The tests check that this leaves callers
 * unchanged and that a zero scan limit sends the user to the purchase screen instead.
 */
package com.jaldetor.camscan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MainActivity;
import com.jaldetor.camscan.ui.activity.MultiImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.zalmerex.scanflow.ScanActivity;
import com.zalmerex.scanflow.ScanConfiguration;
import com.zalmerex.scanflow.ScanFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.filemenu.AppPrefs;
import app.model.ImageOptions;

@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {

    /** Runs the flow the way the system would start it for the caller, and returns it finished. */
    static ScanActivity runFlow(ShadowActivity.IntentForResult started) {
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ScanFlow.SCAN_REQUEST_CODE, started.requestCode);
        // The flow is built from the caller's own intent, so it gets the configuration extra
        // unchanged.
        ScanActivity flow = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return flow;
    }

    @Test
    public void takePhotoOnTheMainScreenEndsInTheLicenceError() {
        // The camera permission is granted first, so the tap goes straight to the flow and no
        // request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.take_photo_rl).performClick();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ScanConfiguration configuration =
                (ScanConfiguration) started.intent.getSerializableExtra(ScanActivity.EXTRA_CONFIGURATION);
        // A scan started from the main screen is not a retake.
        assertEquals(false, configuration.isretake);
        ScanActivity flow = runFlow(started);

        // the flow ends at the licence, before any page reaches its post-processing screen
        assertTrue(flow.isFinishing());
        // An empty container means no page ever reached the post-processing fragment.
        assertNull(flow.getSupportFragmentManager().findFragmentById(com.zalmerex.scanflow.R.id.container));
        // The refusal comes back as RESULT_CANCELED, with a message containing "licence" under
        // EXTRA_ERROR; the same text is shown as the latest toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
        String error = shadowOf(flow).getResultIntent().getStringExtra(ScanActivity.EXTRA_ERROR);
        assertTrue(error, error.contains("licence"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScanLimitOpensThePurchaseScreenInsteadOfTheFlow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // maxscans 0 is stored before the screen is built. The take-photo tap then opens
        // IAPActivity with fromwhich 0 and does not start the flow.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit().putInt("maxscans", 0).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.take_photo_rl).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("fromwhich", -1));
    }

    @Test
    public void retakeStartsTheFlowAndItsLicenceErrorLeavesThePage() throws Exception {
        MyApplication app = MyApplication.getApplication(RuntimeEnvironment.getApplication());
        // A real JPEG is written so that the page's tag points to a file that can be decoded.
        File pic = new File(app.getExternalFilesDir("") + "/CamScan/PIC/.1700000000000.jpg");
        pic.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageOptions page = new ImageOptions();
        page.displayName = "0";
        page.tag = pic.getPath();
        ArrayList<ImageOptions> pages = new ArrayList<>();
        pages.add(page);
        // The page list and the dealall flag are put on the application before MultiImagesActivity
        // opens with isnewadd; the screen shows this same page object, as checked below.
        app.setFiles(pages);
        app.setDealall(true);

        MultiImagesActivity multi = Robolectric.buildActivity(MultiImagesActivity.class,
                new Intent().putExtra("isnewadd", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        multi.findViewById(R.id.retake_rl).performClick();

        ShadowActivity.IntentForResult started = shadowOf(multi).getNextStartedActivityForResult();
        ScanConfiguration configuration =
                (ScanConfiguration) started.intent.getSerializableExtra(ScanActivity.EXTRA_CONFIGURATION);
        // A retake started from the multi-page screen sets isretake in the configuration.
        assertTrue(configuration.isretake);
        ScanActivity flow = runFlow(started);
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // the flow's refusal comes back under 222 and leaves the page as it was
        shadowOf(multi).receiveResult(started.intent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        // The same page object stays in place with its original path, and the screen is not left
        // processing.
        assertSame(page, multi.pages.get(0));
        assertEquals(pic.getPath(), page.tag);
        assertEquals(false, multi.processing);
    }
}

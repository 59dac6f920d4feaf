/*
 * Exercises the camera screen under Robolectric with a fake back camera registered on the shadow
 * CameraManager, so that CameraX can bind its preview and capture. open waits for the provider
 * future while it idles the main looper. capture writes a white JPEG where the screen keeps its
 * shots and calls ImageSaveCallback directly in place of a real shot. touch and twoFingers build
 * the MotionEvents for the gesture test. The tests cover flash cycling, release of the orientation
 * sensor, zoom and focus gestures, batch mode, discarding on back and retake results. Files under
 * CamScan/PIC stay in place within a test, and the retake test relies on that.
 */
package com.jaldetor.camscan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.ImageCapture;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.camscan.ui.activity.CameraActivity;
import com.jaldetor.camscan.ui.activity.MultiImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.filemenu.AppPrefs;
import app.listener.ImageSaveCallback;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** The host's back camera, described as a device would describe it to CameraX. */
    static void addBackCamera() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // If a camera is already registered the method returns, so a second call in the same test
        // does not add a second camera with id "0".
        if (manager.getCameraIdList().length > 0) {
            return;
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Five sizes, from 320x240 up to 4000x3000, are offered in every format; the screen picks
        // 4000x3000, as the first test checks.
        for (Size size : new Size[]{new Size(320, 240), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080), new Size(4000, 3000)}) {
            sizes.addOutputSize(0x22, size).addOutputSize(0x21, size).addOutputSize(0x23, size); // preview, JPEG, YUV
        }
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The digital zoom limit of 4 shows up as the screen's maxZoomRatio.
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // The active array has the same 4000x3000 extent as the largest output size.
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 4});
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1, 2, 3});
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        camera.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f});
        // The characteristics are registered under id "0", the only camera the shadow manager then
        // lists.
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Opens the camera screen and lets CameraX come up (its threads run on the host's clock). */
    static CameraActivity open(Intent intent) throws Exception {
        addBackCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Each round sleeps 50 ms of real time for CameraX's own threads and advances the looper
        // by 500 ms. After 100 rounds, about five real seconds, it stops even if the future is
        // still not done.
        for (int i = 0; i < 100 && !camera.cameraProviderFuture.isDone(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // A final idle runs whatever the provider's completion posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** A photo as the capture writes it into CamScan/PIC, handed to the screen's save callback. */
    static String capture(CameraActivity camera, String name) throws Exception {
        // The path is built from getExternalFilesDir("") plus CamScan/PIC, the folder that the
        // screen itself uses.
        File photo = new File(camera.getExternalFilesDir("") + "/CamScan/PIC/" + name);
        photo.getParentFile().mkdirs();
        // A 300x400 white bitmap saved at quality 90 gives a real JPEG that the thumbnail can
        // decode.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The output results carry a null URI; the callback gets the file from its constructor
        // instead.
        new ImageSaveCallback(camera, photo).onImageSaved(new ImageCapture.OutputFileResults(null));
        return photo.getPath();
    }

    static void touch(View view, int action, long down, long at, float x, float y) {
        // A single-pointer event with no meta state, timed by the given down and event times.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void theCameraScreenBindsItsCameraAndCyclesTheFlash() throws Exception {
        CameraActivity camera = open(new Intent());
        // the largest output size of camera "0" sizes the capture and the preview (4000x3000 at full width)
        assertEquals(new Size(4000, 3000), camera.previewSize);
        int width = camera.getResources().getDisplayMetrics().widthPixels;
        assertEquals(4000 * width / 3000, camera.previewView.getLayoutParams().height);
        assertNotNull(camera.cameraControl);
        assertEquals(4f, camera.maxZoomRatio, 0f);

        // flash: auto -> on -> off -> auto, each saved as "lightmode"
        AppPrefs prefs = AppPrefs.getInstance(camera);
        // Each tap moves both getFlashMode and the stored lightmode, in step, from the starting
        // mode through 1, 2 and back to 0.
        int[] expected = {1, 2, 0};
        for (int mode : expected) {
            camera.findViewById(R.id.light_rl).performClick();
            assertEquals(mode, camera.imageCapture.getFlashMode());
            assertEquals(mode, prefs.prefs.getInt("lightmode", -1));
        }
        // A fourth tap leaves mode 1, and a newly built screen reads 1 back into mFlashMode, so
        // the choice outlives the screen.
        camera.findViewById(R.id.light_rl).performClick();
        assertEquals(1, Robolectric.buildActivity(CameraActivity.class).setup().get().mFlashMode);

        // the shutter writes into CamScan/PIC and stays off until the capture is saved
        camera.findViewById(R.id.takephoto_rl).performClick();
        // The shutter stays disabled after a tap, which blocks a second capture until the save
        // callback runs.
        assertEquals(false, camera.takePhotoLayout.isEnabled());
        assertTrue(new File(camera.getExternalFilesDir("") + "/CamScan/PIC").isDirectory());
    }

    @Test
    public void theOrientationSensorIsLetGoWhenTheScreenCloses() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the screen is built, so the screen has a sensor to
        // register a listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        addBackCamera();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // The listener appears only after setup, so the loop polls for it, up to 100 rounds of 50
        // ms sleeps and 500 ms of looper time.
        for (int i = 0; i < 100 && shadowOf(sensors).getListeners().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Exactly one listener is registered, and none is left after pause, stop and destroy.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void pinchZoomsTapFocusesWhereTappedAndDoubleTapZooms() throws Exception {
        CameraActivity camera = open(new Intent());
        View preview = camera.previewView;
        long t = SystemClock.uptimeMillis();
        // two fingers moving apart by more than 10 px zoom in by 0.1
        touch(preview, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        // POINTER_DOWN with index 1 shifted into the action marks the second finger; the gap
        // between the fingers grows from 100 to 150 and then 200 px.
        preview.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        preview.dispatchTouchEvent(twoFingers(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250));
        preview.dispatchTouchEvent(twoFingers(t, t + 30, MotionEvent.ACTION_MOVE, 100, 300));
        touch(preview, MotionEvent.ACTION_UP, t, t + 40, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // zoomState is read after 400 ms of looper time, so the new ratio has reached it.
        assertEquals(1.1f, camera.zoomState.getValue().getZoomRatio(), 0.001f);

        t = SystemClock.uptimeMillis();
        touch(preview, MotionEvent.ACTION_DOWN, t, t, 100, 150);
        // A single 50 ms tap shows the focus ring centred on the touch point: left margin plus
        // half the width gives 100, and top margin plus half the height gives 150.
        touch(preview, MotionEvent.ACTION_UP, t, t + 50, 100, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, camera.focusView.getVisibility());
        FrameLayout.LayoutParams ring = (FrameLayout.LayoutParams) camera.focusView.getLayoutParams();
        assertEquals(100, ring.leftMargin + ring.width / 2);
        assertEquals(150, ring.topMargin + ring.height / 2);

        t = SystemClock.uptimeMillis();
        touch(preview, MotionEvent.ACTION_DOWN, t, t, 100, 150);
        touch(preview, MotionEvent.ACTION_UP, t, t + 40, 100, 150);
        // The second press comes 120 ms after the first and 80 ms after its release. zoomRatio
        // reads 2.2, twice the 1.1 that the pinch left, with no idling between.
        touch(preview, MotionEvent.ACTION_DOWN, t + 120, t + 120, 100, 150);
        assertEquals(2.2f, camera.zoomRatio, 0.001f);
    }

    static MotionEvent twoFingers(long down, long at, int action, float y0, float y1) {
        // The two pointers get ids 0 and 1 and share x = 100; only their y values differ.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        points[0].x = points[1].x = 100;
        points[0].y = y0;
        points[1].y = y1;
        // Pointer count 2, with x and y precision of 1 and no meta state, buttons, edge flags or
        // source.
        return MotionEvent.obtain(down, at, action, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void batchShotsShowTheirThumbnailAndCountAndFinishHandsThemOn() throws Exception {
        CameraActivity camera = open(new Intent());
        // Single mode is entered with a toast of its label; a tap on batch mode turns it off
        // again.
        camera.findViewById(R.id.singlemode).performClick();
        assertTrue(camera.isSingleMode);
        assertEquals(camera.getString(R.string.signlemode), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.batchmode).performClick();
        assertEquals(false, camera.isSingleMode);

        // In batch mode, one capture shows the thumbnail, hides the mode switch and sets the count
        // to 1. The list entry keeps the file path as tag and its zero-based index as displayName.
        String path = capture(camera, ".1700000000001.jpg");
        assertEquals(View.VISIBLE, camera.showImageLayout.getVisibility());
        assertEquals(View.GONE, camera.singleModeLayout.getVisibility());
        assertEquals("1", camera.previewNumText.getText().toString());
        assertNotNull(camera.photoView.getDrawable());
        assertEquals(path, camera.capturedImages.get(0).tag);
        assertEquals("0", camera.capturedImages.get(0).displayName);

        // The thumbnail tap starts FilterImagesService and MultiImagesActivity with isnewadd, and
        // hands the application the same list object, compared by identity. The screen then
        // finishes.
        camera.findViewById(R.id.showimage_rl).performClick();
        assertEquals(FilterImagesService.class.getName(), shadowOf(camera).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(MultiImagesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isnewadd", false));
        assertTrue(MyApplication.getApplication(camera).getFiles() == camera.capturedImages);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void backAfterShotsAsksBeforeDiscardingThem() throws Exception {
        CameraActivity camera = open(new Intent());
        capture(camera, ".1700000000002.jpg");
        // With a shot taken, back does not finish the screen; it asks with the discard-all dialog
        // first.
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(camera.getString(R.string.dialog_discardall), shadowOf(dialog).getMessage().toString());
        assertEquals(false, camera.isFinishing());
        // The neutral button is the one that discards the shots and lets the screen finish.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aRetakeKeepsEarlierShotsAndReturnsTheNewPhoto() throws Exception {
        // A file left in CamScan/PIC before a retake session must survive that session's start.
        File earlier = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("") + "/CamScan/PIC/.1700000000003.jpg");
        earlier.getParentFile().mkdirs();
        earlier.createNewFile();
        CameraActivity camera = open(new Intent().putExtra("isretake", true));
        assertTrue(earlier.exists());
        // The mode switch icon is hidden in retake mode.
        assertEquals(View.GONE, camera.singleIcon.getVisibility());

        // In retake mode a single capture ends the screen at once, with RESULT_OK and the photo's
        // path under filepath.
        String path = capture(camera, ".1700000000004.jpg");
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(path, shadowOf(camera).getResultIntent().getStringExtra("filepath"));
        assertTrue(camera.isFinishing());

        // a fresh session clears the cached shots
        open(new Intent());
        assertEquals(false, earlier.exists());
    }
}

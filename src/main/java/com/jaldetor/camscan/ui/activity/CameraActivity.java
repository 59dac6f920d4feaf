/*
 * Runs the capture screen of a document-scanning flow: it binds a CameraX preview and a
 * still-capture use case to this activity, handles pinch and double-tap zoom, tap-to-focus, flash
 * cycling and single or batch mode, and writes photos into an app-private PIC folder. initViews
 * finds the views and routes every touch on the preview through one GestureDetector. initListeners
 * restores the flash mode, clears old photos unless retaking, picks the largest camera output size
 * and then asks for the camera provider on the main executor. setupUseCases must run before
 * bindCamera, because bindCamera binds the selector and use cases that setupUseCases builds. The
 * zoom and focus handlers rely on cameraControl, zoomState and the zoom limits that only
 * bindCamera sets.
 */
package com.jaldetor.camscan.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.view.FocusImageView;

import app.glide.HomeKeyActivity;
import app.listener.CameraSetupRunnable;
import app.listener.CameraOrientationListener;
import app.listener.FocusResultRunnable;
import app.listener.ImageSaveCallback;
import app.listener.FinishClickListener;
import app.filemenu.FileUtil;
import app.filemenu.AppPrefs;
import app.model.ImageOptions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends HomeKeyActivity implements CameraXConfig.Provider {

    /**
     * Read only in setupUseCases to build cameraSelector.
     */
    public int lensFacing = CameraSelector.LENS_FACING_BACK;//后置摄像头
    public FocusImageView focusView;
    public RelativeLayout takePhotoLayout, lightLayout,
            singleModeLayout, batchModeLayout, showImageLayout;
    public PreviewView previewView;
    public boolean isSingleMode = false;
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public Executor executor;
    public ImageCapture imageCapture;
    /**
     * Handed to the application when the show-images layout is clicked; when non-empty, the back
     * key asks before leaving.
     */
    public ArrayList<ImageOptions> capturedImages = new ArrayList<>();
    public TextView previewNumText;
    public MyApplication app;
    public AppPrefs preferences;
    /**
     * Replaced from preferences in initListeners; the flash button cycles it OFF to AUTO to ON and
     * back to OFF.
     */
    public int mFlashMode = ImageCapture.FLASH_MODE_AUTO;//自动闪光
    public ImageView flashIcon, singleIcon, batchIcon, photoView;
    /**
     * Zoom to restore in onResume: a pinch stores the ratio before its 0.1 step, and a double tap
     * stores its clamped target.
     */
    public float zoomRatio = 1f;//相机的变焦倍数
    /**
     * Set in bindCamera from the bound camera's zoom state.
     */
    public float maxZoomRatio;
    public float minZoomRatio;
    public boolean isRetake = false;
    /**
     * A baseline of 0 means the next two-finger event only records the distance; onFling resets
     * both values to 0.
     */
    public float currentPinchDistance = 0, lastPinchDistance = 0;
    public RelativeLayout hdLayout;
    public CameraInfo cameraInfo;
    public CameraControl cameraControl;
    public LiveData<ZoomState> zoomState;
    public Preview preview;
    public CameraSelector cameraSelector;
    public Size previewSize;
    public GestureDetector gestureDetector;
    public CameraOrientationListener orientationListener;


    /**
     * 监听手势操作，主要用于控制本Activity手势缩放
     */
    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes onTouchEvent report the gesture as handled, so the
            // preview keeps receiving the rest of the events.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only two-finger moves zoom; the distance is measured between the first two pointers.
            if (e2.getPointerCount() >= 2) {
                float x = e2.getX(0) - e2.getX(1);
                float y = e2.getY(0) - e2.getY(1);
                //计算两个手指间的距离
                currentPinchDistance = (float) Math.sqrt(x * x + y * y);
                //第一次初始化
                if (lastPinchDistance == 0) {
                    lastPinchDistance = currentPinchDistance;
                } else {
                    //当前两个手指间的距离大于上一次两个手指间的距离，则放大
                    if (currentPinchDistance - lastPinchDistance > 10) {
                        float currentZoom = zoomState.getValue().getZoomRatio();
                        // The limit is checked against the ratio before the 0.1 step is added.
                        if (currentZoom < maxZoomRatio) {
                            zoomRatio = currentZoom;
                            cameraControl.setZoomRatio((float) (currentZoom + 0.1));
                        }
                    } else if (lastPinchDistance - currentPinchDistance > 10) {//反之，小于，则缩小
                        float currentZoom = zoomState.getValue().getZoomRatio();
                        if (currentZoom > minZoomRatio) {
                            zoomRatio = currentZoom;
                            cameraControl.setZoomRatio((float) (currentZoom - 0.1));
                        }
                    }
                }
                lastPinchDistance = currentPinchDistance;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Clearing both distances makes the next pinch start from a fresh baseline.
            lastPinchDistance = currentPinchDistance = 0;
            return true;
        }
    };

    /**
     * 监听双击事件，主要用于控制相机双击放大和点击对焦功能
     */
    public GestureDetector.OnDoubleTapListener doubleTapListener = new GestureListener(this) {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // The preview view's factory normalises the tap to 0..1 of what the view shows, e.g. a
            // tap at (540, 720) on a 1080x1440 view gives (0.5, 0.5).
            MeteringPoint meteringPoint = previewView.getMeteringPointFactory().createPoint(x, y,
                    0.15f);
            // FLAG_AF asks for autofocus only, and after 3 seconds CameraX cancels the action.
            FocusMeteringAction.Builder actionBuilder = new FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF);
            actionBuilder.setAutoCancelDuration(3L, TimeUnit.SECONDS);
            FocusMeteringAction focusMeteringAction = actionBuilder.build();
            // The focus indicator uses the raw view pixels, not the normalised metering point.
            focusView.setPoint(new Point((int) e.getX(), (int) e.getY()));
            ListenableFuture<FocusMeteringResult> future = cameraControl.startFocusAndMetering(focusMeteringAction);
            // Inside this anonymous class, `this` is the listener, so the runnable gets the
            // activity through its field; it runs on the main executor once the future completes.
            future.addListener(new FocusResultRunnable(this, future), executor);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float currentScale = zoomState.getValue().getZoomRatio();
            float toScale;
            // Ratios of 2.0 or less double; anything above 2.0 goes back to 1.0, e.g. 1.0 becomes
            // 2.0, 2.0 becomes 4.0, and 3.0 becomes 1.0.
            if (currentScale <= 2.0f) {
                toScale = currentScale * 2.0f;
            } else {
                toScale = 1.0f;
            }
            // The target is clamped into the camera's range, e.g. 4.0 with a maximum of 3.0
            // animates to 3.0.
            if (toScale < minZoomRatio) {
                zoomRatio = minZoomRatio;
            } else if (toScale > maxZoomRatio) {
                zoomRatio = maxZoomRatio;
            } else {
                zoomRatio = toScale;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(currentScale, zoomRatio);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animation frame sends one zoom request, so the zoom changes smoothly
                    // over the 300 ms.
                    cameraControl.setZoomRatio((float) animation.getAnimatedValue());
                }
            });
            animator.setDuration(300);
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator.start();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    };

    @Override
    public void initListeners() {
        preferences = AppPrefs.getInstance(this);
        // The flash mode saved by the last toggle is applied here, before the capture use case is
        // built.
        mFlashMode = preferences.getLightMode();
        //如果是复拍，不需要删除之前的缓存
        File picdir = new File(getExternalFilesDir("").toString() + "/CamScan/PIC/");
        if (!isRetake) {
            // listFiles gives null when the folder does not exist yet, and then nothing is
            // deleted.
            File[] files = picdir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    FileUtil.deletePath(this, files[i].getPath());
                }
            }
        }

        // updateLightIcon and updateModeIcons use views found in initViews, so that must run
        // first.
        updateLightIcon();

        updateModeIcons();

        //取后置相机支持的最大输出尺寸
        try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // Camera id "0" is queried directly through camera2 and is independent of lensFacing.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // These are the sizes the camera can stream to a SurfaceTexture.
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

            List<Size> newSizes = new ArrayList<>();
            for (int i = 0; i < sizes.length; i++) {
                newSizes.add(sizes[i]);
            }
            // With no sizes, or on an access error, previewSize stays null, and setupUseCases
            // skips both the target resolution and the preview resizing.
            if (newSizes.size() > 0) {
                // The list is sorted by ascending area, so its last element is the largest output.
                Collections.sort(newSizes, sizeComparator);
                previewSize = newSizes.get(newSizes.size() - 1);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        //相机提供者就绪后在主线程绑定相机
        executor = ContextCompat.getMainExecutor(this);
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The runnable gets the activity so it can use the provider once the future completes.
        cameraProviderFuture.addListener(new CameraSetupRunnable(this), executor);
    }

    @Override
    public void initData() {
        // All six layouts send their clicks to onClick, which tells them apart by view id.
        lightLayout.setOnClickListener(this);
        takePhotoLayout.setOnClickListener(this);
        singleModeLayout.setOnClickListener(this);
        batchModeLayout.setOnClickListener(this);
        showImageLayout.setOnClickListener(this);
        hdLayout.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // Paired with the unregister in onDestroy; string events arrive in onEvent.
        EventBus.getDefault().register(this);
        previewView = findViewById(R.id.camerapreview);
        focusView = findViewById(R.id.focusview);
        takePhotoLayout = findViewById(R.id.takephoto_rl);
        lightLayout = findViewById(R.id.light_rl);
        singleModeLayout = findViewById(R.id.singlemode);
        batchModeLayout = findViewById(R.id.batchmode);
        showImageLayout = findViewById(R.id.showimage_rl);
        photoView = findViewById(R.id.photoview);
        previewNumText = findViewById(R.id.previewnum_tv);
        hdLayout = findViewById(R.id.hd_rl);
        flashIcon = findViewById(R.id.flash_iv);
        singleIcon = findViewById(R.id.signle_iv);
        batchIcon = findViewById(R.id.batch_iv);
        app = MyApplication.getApplication(this);
        // A retake keeps the cached photos and hides the mode icons.
        isRetake = getIntent().getBooleanExtra("isretake", false);
        gestureDetector = new GestureDetector(this, gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so the preview consumes the touches it
                // handles.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Binds capture and preview to this activity's lifecycle in one call, then connects the
     * preview to the view's surface.
     */
    public final void bindCamera(ProcessCameraProvider cameraProvider) {
        Camera camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, imageCapture, preview);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        //获取相机支持的最大及最小缩放倍数
        cameraInfo = camera.getCameraInfo();
        cameraControl = camera.getCameraControl();
        zoomState = cameraInfo.getZoomState();
        // The zoom limits are read once at bind time, from the state current at that moment.
        maxZoomRatio = zoomState.getValue().getMaxZoomRatio();
        minZoomRatio = zoomState.getValue().getMinZoomRatio();
    }

    public final void setupUseCases() {
        ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
        // Flash mode is taken from the saved preference before the capture use case is built;
        // later changes go through imageCapture.setFlashMode in onClick.
        captureBuilder.setFlashMode(mFlashMode);
        captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        if (previewSize != null) {
            //保持竖屏状态下，camerax默认横屏拍摄，即宽高相反
            Size newSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            captureBuilder.setTargetResolution(newSize);
        }
        // The capture use case is built before the orientation listener and the selector, which
        // are given this activity.
        imageCapture = captureBuilder.build();

        // The orientation listener is enabled here and disabled in onDestroy.
        orientationListener = new CameraOrientationListener(this, this);
        // The listener is created and enabled on each call, but only the last one is kept for
        // onDestroy.
        orientationListener.enable();
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        if (previewSize != null) {
            //图片拍摄时camerax是横屏的，因此宽固定为屏幕宽，高根据比例动态调整，这样能保证图片或预览正常显示。
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;

            // Integer arithmetic scales the landscape size to the screen width, e.g. 4000 * 1080 /
            // 3000 = 1440 px tall.
            int previewHeight = previewSize.getWidth() * screenWidth / previewSize.getHeight();//根据比例动态调整预览视图高
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, previewHeight);
            previewView.setLayoutParams(lp);
        }
        // Built with defaults; bindCamera attaches it to the preview view's surface.
        preview = new Preview.Builder().build();
    }

    /**
     * 根据闪光灯状态更换状态图标
     */
    public final void updateLightIcon() {
        // A flash mode other than these three leaves the icon unchanged.
        switch (mFlashMode) {
            case ImageCapture.FLASH_MODE_OFF://无闪光
                flashIcon.setImageResource(R.mipmap.camera_lightclose);
                break;
            case ImageCapture.FLASH_MODE_ON://闪光灯常亮
                flashIcon.setImageResource(R.mipmap.camera_lightopen);
                break;
            case ImageCapture.FLASH_MODE_AUTO://智能模式
                flashIcon.setImageResource(R.mipmap.camera_lightauto);
                break;
        }
    }

    /**
     * Shows a toast on every call that is not a retake, including the first call from
     * initListeners.
     */
    public final void updateModeIcons() {
        if (isRetake) {//复拍模式
            singleIcon.setVisibility(View.GONE);
            batchIcon.setVisibility(View.GONE);
        } else if (isSingleMode) {//单次拍摄模式
            singleIcon.setImageResource(R.mipmap.camera_signlesel);
            batchIcon.setImageResource(R.mipmap.camera_batch);
            Toast toast = Toast.makeText(this, getResources().getString(R.string.signlemode), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {//连续拍摄模式
            singleIcon.setImageResource(R.mipmap.camera_signle);
            batchIcon.setImageResource(R.mipmap.camera_batchsel);
            Toast toast = Toast.makeText(this, getResources().getString(R.string.batchmode), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public Comparator<Size> sizeComparator = new Comparator<Size>() {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Compares by pixel area, e.g. 4000x3000 (12,000,000) against 1920x1080 (2,073,600)
            // gives a positive result, so the larger size sorts later.
            return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.takephoto_rl://点击拍照
                // The shutter stays disabled until onResume enables it again, which stops double
                // taps from starting two captures.
                takePhotoLayout.setEnabled(false);//防抖
                File photoDir = new File(getExternalFilesDir("").toString() + "/CamScan/PIC/");
                if (!photoDir.exists()) photoDir.mkdirs();
                // The name is a dot followed by the current milliseconds, in the same PIC folder
                // that initListeners clears when not retaking.
                File tempPhotoPath = new File(photoDir + "/."
                        + System.currentTimeMillis() + ".jpg");
                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(tempPhotoPath).build();
                // ImageSaveCallback gets the target file and runs on the main executor.
                imageCapture.takePicture(outputFileOptions, executor, new ImageSaveCallback(this, tempPhotoPath));
                break;
            case R.id.light_rl://点击闪光灯模式按钮切换判断
                switch (mFlashMode) {
                    case ImageCapture.FLASH_MODE_OFF://无闪光灯更换为自动闪光
                        mFlashMode = ImageCapture.FLASH_MODE_AUTO;
                        // The live use case is updated as well as the field, so the next capture
                        // uses the new mode.
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                        break;
                    case ImageCapture.FLASH_MODE_AUTO://自动闪光更换为灯常开
                        mFlashMode = ImageCapture.FLASH_MODE_ON;
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                        break;
                    case ImageCapture.FLASH_MODE_ON://灯常开更换为无闪光
                        mFlashMode = ImageCapture.FLASH_MODE_OFF;
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                        break;
                }
                updateLightIcon();
                // Saved so that initListeners restores this mode on the next launch.
                preferences.setLightMode(mFlashMode);

                break;
            case R.id.singlemode:
                isSingleMode = true;
                updateModeIcons();
                break;
            case R.id.batchmode:
                isSingleMode = false;
                updateModeIcons();
                break;
            case R.id.showimage_rl:
                Bundle bundle = new Bundle();
                // The filter service is started before the captured list is handed over and the
                // multi-image screen opens.
                startService(new Intent(CameraActivity.this, FilterImagesService.class));
                app.setFiles(capturedImages);
                // A null or empty document path marks the images as a new document for the next
                // screen.
                if (app.getDocumentpath() == null || app.getDocumentpath().equals(""))
                    bundle.putBoolean("isnewadd", true);
                Intent intent = new Intent(this, MultiImagesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                // The camera screen closes once the images are handed over.
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Both known events close this screen; any other string is ignored.
     */
    @Subscribe
    public void onEvent(String eventType) {
        switch (eventType) {
            case "filtercancel":
                finish();
                break;
            case "maindatachanged":
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a non-empty list asks for confirmation; Cancel just closes the dialog, and OK
            // goes to FinishClickListener.
            if (capturedImages != null && capturedImages.size() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.dialog_discard))
                        .setMessage(getResources().getString(R.string.dialog_discardall))
                        .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                        .setNeutralButton(getResources().getString(R.string.dialog_ok), new FinishClickListener(this))
                        .create().show();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default back handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the shutter that the capture click disabled.
        takePhotoLayout.setEnabled(true);
        // cameraControl is null until bindCamera has run, so the first resume skips restoring the
        // zoom.
        if (cameraControl != null) {
            cameraControl.setZoomRatio(zoomRatio);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_camerapreview;
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        // Returns the default Camera2 configuration for CameraX.
        return Camera2Config.defaultConfig();
    }

    /**
     * Tap and double-tap handler of the preview; FocusResultRunnable reaches this screen's focus
     * view through it.
     */
    public abstract static class GestureListener implements GestureDetector.OnDoubleTapListener {
        /**
         * Lets the tap handler and FocusResultRunnable reach the activity's views and camera.
         */
        public final CameraActivity activity;

        public GestureListener(CameraActivity activity) {
            this.activity = activity;
        }
    }
}

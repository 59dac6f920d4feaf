package app.listener;

import android.content.Context;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;

import b.e.b.k2;
import b.e.b.k3.g0;
import b.e.b.k3.x0;
import b.e.b.k3.z1;

import com.jaldetor.camscan.ui.activity.CameraActivity;

/**
 * Keeps the image capture target rotation in step with how the device is physically held.
 */
public class CameraOrientationListener extends OrientationEventListener {

    public final CameraActivity activity;

    public CameraOrientationListener(CameraActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        boolean targetRotationChanged = true;
        // Monitors orientation values to determine the target rotation value
        int rotation;
        // Device degrees are inverted to display rotation: about 90° maps to ROTATION_270 and
        // about 270° to ROTATION_90.
        if (orientation >= 45 && orientation < 135) {
            rotation = Surface.ROTATION_270;
        } else if (orientation >= 135 && orientation < 225) {
            rotation = Surface.ROTATION_180;
        } else if (orientation >= 225 && orientation < 315) {
            rotation = Surface.ROTATION_90;
        } else {
            rotation = Surface.ROTATION_0;
        }
        int previousRotate = activity.imageCapture.h();
        int previousRotateActual = ((x0) activity.imageCapture.f).x(-1);

        // When the stored rotation already matches, the config is left alone and no crop
        // adjustment follows.
        if (previousRotateActual != -1 && previousRotateActual == rotation) {
            targetRotationChanged = false;
        } else {
            k2 imageCaptureTemp = activity.imageCapture;

            z1.a_2 builder = imageCaptureTemp
                    .i(imageCaptureTemp.e);

            k2.e_2 captureBuilder = (k2.e_2) builder;

            x0 config = (x0) ((z1.a_2) captureBuilder)
                    .d();
            int previousRotate_ = config.x(-1);
            // The rotation is written only when it is unset or different.
            if (previousRotate_ == -1 || previousRotate_ != rotation) {
                ((x0.a_2) builder).a(rotation);
            }

            if (previousRotate_ != -1
                    && rotation != -1
                    && previousRotate_ != rotation) {
                int oldRotation = b.b.a_2.w(previousRotate_);
                int newRotation = b.b.a_2.w(rotation);
                // A 90° change, for example 0 to 90 or 270 to 0, swaps width and height, so the
                // target resolution is flipped to keep its aspect ratio.
                if (Math.abs(newRotation - oldRotation) % 180 == 90) {
                    Size targetResolution = config.t(
                            null);
                    if (targetResolution != null) {
                        ((x0.a_2) builder).b(new Size(
                                        targetResolution.getHeight(),
                                        targetResolution.getWidth()));
                    }
                }
            }
            // The rebuilt config is stored before the current config is recomputed from it.
            activity.imageCapture.e = ((z1.a_2) captureBuilder).d();
            g0 cameraInternal = imageCaptureTemp.a();
            // With no camera bound, the stored config is used as the current config directly.
            if (cameraInternal == null) {
                imageCaptureTemp.f = imageCaptureTemp.e;
            } else {

                imageCaptureTemp.f = imageCaptureTemp
                        .k(cameraInternal.i(), imageCaptureTemp.d_4 ,
                                        imageCaptureTemp.h);
            }
        }
        final boolean resolutionDisconnect = activity.imageCapture.s != null;
        // The saved crop is turned by the angle between the old and new rotation, and only when
        // the rotation actually changed.
        if (targetRotationChanged && resolutionDisconnect) {
            int oldRotation = b.b.a_2.w(previousRotate);
            int newRotation = b.b.a_2.w(rotation);
            int degrees = Math.abs(newRotation - oldRotation);
            activity.imageCapture.s = b.b.a_2
                    .l(degrees , activity.imageCapture.s);
        }
    }
}

package app.listener;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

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
        // The capture use case writes the rotation into its own configuration when it changed.
        activity.imageCapture.setTargetRotation(rotation);
    }
}

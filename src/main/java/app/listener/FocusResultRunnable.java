/*
 * Shows the result of a tap-to-focus on the camera screen. Once the result is read from the
 * future, success shows the focus view's success image and failure shows its fail image;
 * HideFocusRunnable or HideFocusTask hides the image again after 1000 ms. Any exception while
 * reading the result ends the run with the icon unchanged.
 */
package app.listener;

import androidx.camera.core.FocusMeteringResult;

import com.google.common.util.concurrent.ListenableFuture;
import com.jaldetor.camscan.ui.activity.CameraActivity;
import com.jaldetor.view.FocusImageView;

import app.crop.HideFocusRunnable;
import app.crop.HideFocusTask;

import java.util.Objects;

public final class FocusResultRunnable implements Runnable {
    public final CameraActivity.GestureListener owner;
    public final ListenableFuture future;

    public final void run() {
        Objects.requireNonNull(owner);
        try {
            // get blocks until the metering future completes, and throws if it failed or was
            // cancelled.
            if (((FocusMeteringResult) future.get()).isFocusSuccessful()) {
                FocusImageView focusView = owner.activity.focusView;
                focusView.setImageResource(focusView.focusSuccessRes);
                // A null token removes every pending callback, so an earlier hide cannot cut the
                // new icon short.
                focusView.handler.removeCallbacksAndMessages(null);
                // The image stays on screen for one second before it is hidden.
                focusView.handler.postDelayed(new HideFocusRunnable(focusView), 1000);
            } else {
                FocusImageView focusView = owner.activity.focusView;
                focusView.setImageResource(focusView.focusFailRes);
                focusView.handler.removeCallbacksAndMessages(null);
                focusView.handler.postDelayed(new HideFocusTask(focusView), 1000);
            }
        } catch (Exception e) {
            return;
        }

    }

    public FocusResultRunnable(CameraActivity.GestureListener owner, ListenableFuture future) {
        this.owner = owner;
        this.future = future;
    }
}

package app.listener;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.jaldetor.camscan.ui.activity.CameraActivity;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Once the camera provider is ready, sets up the use cases, unbinds all from the provider, then
 * binds the camera in that order.
 */
public final class CameraSetupRunnable implements Runnable
{

    public final CameraActivity activity;

    public final void run() {
        Objects.requireNonNull(activity);
        try {
            // get() blocks; if the provider future fails or is interrupted, the camera is not set
            // up.
            ProcessCameraProvider cameraProvider = activity.cameraProviderFuture.get();
            activity.setupUseCases();
            cameraProvider.unbindAll();
            activity.bindCamera(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            return;
        }
    }

    public CameraSetupRunnable(CameraActivity activity) {
        this.activity = activity;
    }
}

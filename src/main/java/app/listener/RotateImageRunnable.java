/*
 * Asks the filter presenter to rotate one image file to its stored orientation minus the rotation
 * already applied.
 */
package app.listener;

import app.model.ImageOptions;

import com.jaldetor.camscan.ui.activity.MultiImagesActivity;

public class RotateImageRunnable implements Runnable {
    public final MultiImagesActivity activity;
    public final ImageOptions item;
    public final int position;

    public RotateImageRunnable(MultiImagesActivity activity, ImageOptions item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override
    public void run() {
        // Java keeps the sign of %, so orientation 90 with 180 applied gives -90.
        final int targetOrientation = (item.orientation - item.appliedRotation) % 360;
        activity.filterPresenter.rotate(item.filePath, targetOrientation, position);
    }
}

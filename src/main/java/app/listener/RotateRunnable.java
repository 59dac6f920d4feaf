/*
 * Runnable that asks the activity's filterPresenter to rotate one image file, passing the angle
 * still to apply and the row position.
 */
package app.listener;

import app.model.ImageOptions;

import com.jaldetor.camscan.ui.activity.MultiImagesActivity;

/**
 * 旋转任务
 */
public class RotateRunnable implements Runnable {
    public final MultiImagesActivity activity;
    public final ImageOptions item;
    public final int position;

    public RotateRunnable(MultiImagesActivity activity, ImageOptions item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override
    public void run() {
        // Java's % keeps the sign, so orientation 90 with appliedRotation 180 gives -90, while 450
        // minus 0 gives 90.
        int orientation = (item.orientation - item.appliedRotation) % 360;
        activity.filterPresenter.rotate(item.filePath, orientation, position);
    }
}

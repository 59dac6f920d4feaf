/*
 * Runnable that hands one ImageOptions record's fields and a list position to the activity's
 * filterPresenter.processPage when run. Its three final fields are set once at construction, and
 * the same item and position are reused on every run.
 */
package app.listener;

import app.model.ImageOptions;

import com.jaldetor.camscan.ui.activity.MultiImagesActivity;

/**
 * 图片编辑任务
 */
public class ImageInsertRunnable implements Runnable {
    public final MultiImagesActivity activity;
    public final ImageOptions item;
    public final int position;

    public ImageInsertRunnable(MultiImagesActivity activity, ImageOptions item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override
    public void run() {
        // Same call as ImageAddRunnable; keep the argument order in step with processPage.
        activity.filterPresenter.processPage(item.tag, item.filePath, item.previewWidth, item.levels, item.ready, item.filterType, item.blurSize, item.mode, item.maxHeight, item.orientation, position);
    }
}

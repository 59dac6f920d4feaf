/*
 * UI-thread step after GalleryExportWorker: dismisses the loading dialog if it is still showing,
 * then shows the saved-to-gallery toast and calls onOpen, but only when a share menu callback
 * exists.
 */
package app.filemenu;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

public class GalleryExportWorkerDone implements Runnable{
    public final GalleryExportWorker worker;
    public GalleryExportWorkerDone(GalleryExportWorker Worker){
        this.worker=Worker;
    }
    @Override
    public void run() {
        if (worker.dialog != null && worker.dialog.isShowing())
            worker.dialog.dismiss();
        // With no share menu callback, the dialog is still dismissed, but no toast is shown.
        if(worker.menuListener.shareMenuCallback!=null) {
            ImageUtils.showToast(worker.menuListener.owner.activity, worker.menuListener.owner.activity.getResources().getString(R.string.savegallerysucess));
            worker.menuListener.shareMenuCallback.onOpen();
        }
    }
}

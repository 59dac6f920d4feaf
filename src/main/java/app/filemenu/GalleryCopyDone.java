/*
 * UI-thread step after GalleryCopyTask: dismisses the loading dialog if it is still showing, then
 * shows the saved-to-gallery toast and calls onOpen, but only when a share menu callback exists.
 */
package app.filemenu;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

public class GalleryCopyDone implements Runnable{
    public final GalleryCopyTask task;
    public  GalleryCopyDone(GalleryCopyTask task){
        this.task=task;
    }
    @Override
    public void run() {
        // The isShowing check avoids dismissing a dialog that was already closed.
        if (task.dialog != null && task.dialog.isShowing())
            task.dialog.dismiss();
        if(task.listener.menuListener.shareMenuCallback!=null) {
            ImageUtils.showToast(task.listener.menuListener.owner.activity, task.listener.menuListener.owner.activity.getResources().getString(R.string.savegallerysucess));
            task.listener.menuListener.shareMenuCallback.onOpen();
        }
    }
}

/*
 * Background job started by GalleryExportListener: collects the image files among the menu
 * listener's files and exports them to the gallery, then posts GalleryCopyDone to the UI thread.
 */
package app.filemenu;

import android.app.Dialog;

import java.io.File;
import java.util.ArrayList;

public class GalleryCopyTask implements Runnable {
    public final GalleryExportListener listener;
    public final Dialog dialog;
    public  GalleryCopyTask(GalleryExportListener listener,Dialog dialog){
        this.listener=listener;
        this.dialog=dialog;
    }
    @Override
    public void run() {
        ArrayList<File> files=FileUtil.collectImageFiles(listener.menuListener.files);
        FileUtil.exportToGallery(listener.menuListener.owner.activity,files);
        // The dialog and the toast must be touched on the UI thread, so this thread only posts the
        // follow-up step.
        listener.menuListener.owner.activity.runOnUiThread(new GalleryCopyDone(this));
    }
}

/*
 * Background job that collects the image files among the menu listener's files and exports them to
 * the gallery, then posts GalleryExportWorkerDone to the UI thread with its dialog.
 */
package app.filemenu;

import android.app.Dialog;

import java.io.File;
import java.util.ArrayList;

public class GalleryExportWorker implements Runnable{
    public final FileMenuItemClickListener menuListener;
    public final Dialog dialog;
    public GalleryExportWorker(FileMenuItemClickListener listener,Dialog dialog){
        this.menuListener=listener;
        this.dialog=dialog;
    }
    @Override
    public void run() {
        ArrayList<File> files=FileUtil.collectImageFiles(menuListener.files);
        FileUtil.exportToGallery(menuListener.owner.activity,files);
        // The dialog and the toast are touched only in the posted step, because they belong to the
        // UI thread.
        menuListener.owner.activity.runOnUiThread(new GalleryExportWorkerDone(this));
    }
}

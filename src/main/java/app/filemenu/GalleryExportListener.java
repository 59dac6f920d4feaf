/*
 * Permission callback for the gallery save: once access is granted, whatever the requestCode, it
 * shows a loading dialog and starts a GalleryCopyTask thread, which dismisses that dialog
 * afterwards.
 */
package app.filemenu;

import android.app.Dialog;

import app.permission.PermissionHelper;

public class GalleryExportListener implements PermissionHelper.PermissionCallback{
    public final FileMenuItemClickListener menuListener;
    public GalleryExportListener(FileMenuItemClickListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void onGranted(int requestCode) {
        Dialog dialog = FileDialogs.createLoadingDialog(this.menuListener.owner.activity, "");
        dialog.show();
        new Thread(new GalleryCopyTask(this, dialog)).start();
    }
}

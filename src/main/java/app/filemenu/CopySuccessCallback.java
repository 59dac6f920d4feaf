/*
 * Once a copy finishes, shows the copy-success toast on the listener owner's activity, then hands
 * control back to the share menu callback if one is set.
 */
package app.filemenu;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

public class CopySuccessCallback implements FileDialogs.DoneCallback{
    public final FileMenuItemClickListener menuListener;
    public CopySuccessCallback(FileMenuItemClickListener listener){
        this.menuListener=listener;
    }
    @Override
    public void onDone() {
        ImageUtils.showToast(menuListener.owner.activity,menuListener.owner.activity.getResources().getString(R.string.copyfilesuccess));
        // Read once into a local so the null check and the onOpen call use the same reference.
        FileDialogs.ShareMenuCallback shareMenuCallback = menuListener.shareMenuCallback;
        if(shareMenuCallback != null) {
            shareMenuCallback.onOpen();
        }
    }
}

/*
 * When a rename completes, ignores the new name and calls onOpen on the listener's share menu
 * callback, if one is set.
 */
package app.filemenu;

public class FinishCallbackAdapter implements FileDialogs.RenameCallback{
    public final FileMenuItemClickListener menuListener;
    public FinishCallbackAdapter(FileMenuItemClickListener listener) {
        this.menuListener = listener;
    }
    @Override
    public void onRenamed(String name) {
        FileDialogs.ShareMenuCallback shareMenuCallback = this.menuListener.shareMenuCallback;
        if(shareMenuCallback != null) {
            shareMenuCallback.onOpen();
        }
    }
}

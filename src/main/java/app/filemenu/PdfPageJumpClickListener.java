/*
 * Dialog button handler that dismisses the dialog and reports owner.pageSizeIndex, the index kept
 * on the shared FileDialogs, to the page-jump callback; the button index i is ignored.
 */
package app.filemenu;

import android.content.DialogInterface;

/**
 * PDF页面跳转点击监听
 */
public class PdfPageJumpClickListener implements DialogInterface.OnClickListener {
    public final FileDialogs owner;
    public final FileDialogs.PageJumpListener callback;

    public PdfPageJumpClickListener(FileDialogs dialogs, FileDialogs.PageJumpListener listener) {
        this.owner = dialogs;
        this.callback = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With a null dialog interface, neither the dismissal nor the callback happens.
        if (dialogInterface != null) {
            dialogInterface.dismiss();
            if (callback != null) {
                // 跳转到选中的页
                callback.onPageSelected(owner.pageSizeIndex);
            }
        }
    }
}

/*
 * Closes the page-option dialog and reports option 0 to the listener; the One and Two listeners do
 * the same for 1 and 2.
 */
package app.filemenu;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * PDF页面选项0点击监听
 */
public class PdfPageOptionZeroClickListener implements View.OnClickListener {
    public final FileDialogs owner;
    public final AlertDialog dialog;
    public final FileDialogs.PageOptionListener callback;

    public PdfPageOptionZeroClickListener(FileDialogs dialogs, AlertDialog appDialog,
                                          FileDialogs.PageOptionListener listener) {
        this.owner = dialogs;
        this.dialog = appDialog;
        this.callback = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismissal is skipped once the activity is finishing or destroyed, since dismissing a
        // dialog whose window is gone can throw; the callback still fires in that case.
        if (!owner.activity.isFinishing() && !owner.activity.isDestroyed()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onOptionSelected(0);
        }
    }
}

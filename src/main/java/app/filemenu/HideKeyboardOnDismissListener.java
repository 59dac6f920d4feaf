/*
 * Hides the soft keyboard for the given input field whenever the dialog it is attached to is
 * dismissed, however the dismissal happens.
 */
package app.filemenu;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.ImageUtils;

/**
 * 对话框关闭时的监听
 */
public class HideKeyboardOnDismissListener implements DialogInterface.OnDismissListener {
    public final EditText input;
    public final FileDialogs owner;

    public HideKeyboardOnDismissListener(FileDialogs dialogs, EditText editText) {
        this.owner = dialogs;
        this.input = editText;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ImageUtils.hideKeyboard(owner.activity, input);
    }
}

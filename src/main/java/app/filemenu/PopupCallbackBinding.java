/*
 * Holds the signature-draw callback and the color popup as a color-select listener; it declares no
 * methods of its own and ignores the FileDialogs argument.
 */
package app.filemenu;

import android.widget.PopupWindow;

import app.adapter.ColorAdapter;

/**
 * 颜色回调和弹窗
 */
public class PopupCallbackBinding implements ColorAdapter.ColorSelectListener {
    public final FileDialogs.SignatureDrawListener callback;
    public final PopupWindow popup;       // 颜色弹窗

    public PopupCallbackBinding(FileDialogs dialogs, FileDialogs.SignatureDrawListener listener, PopupWindow popupWindow) {
        this.callback = listener;
        this.popup = popupWindow;
    }
}

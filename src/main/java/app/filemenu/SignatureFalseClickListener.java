/*
 * Tells the signature screen the user chose false through onPopupChoice and then closes the popup;
 * SignatureTrueClickListener does the same with true.
 */
package app.filemenu;

import android.view.View;
import android.widget.PopupWindow;

import com.jaldetor.camscan.ui.activity.Signature_DrawActivity;

/**
 * 签名弹窗选项（false）点击监听
 */
public class SignatureFalseClickListener implements View.OnClickListener {
    public final FileDialogs.SignatureDrawListener callback;
    public final PopupWindow popup;

    public SignatureFalseClickListener(FileDialogs dialogs, FileDialogs.SignatureDrawListener listener, PopupWindow popupWindow) {
        this.callback = listener;
        this.popup = popupWindow;
    }

    @Override
    public void onClick(View view) {
        // The callback must be a Signature_DrawActivity, as it is cast to one; the popup closes
        // even when the callback is null.
        if (callback != null) {
            ((Signature_DrawActivity) callback).onPopupChoice(false);
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}

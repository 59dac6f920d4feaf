/*
 * Hides the image-chooser activity's backdrop view whenever the popup window closes, so the
 * backdrop does not stay visible after the popup.
 */
package app.listener;

import android.view.View;
import android.widget.PopupWindow;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;

/**
 * 弹出窗口关闭监听
 */
public class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final LocalImageChooseActivity activity;

    public PopupDismissListener(LocalImageChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.backdrop.setVisibility(View.GONE);
    }
}

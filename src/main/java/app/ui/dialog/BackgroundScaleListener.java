/*
 * One-shot pre-draw listener that fits the rate dialog to its background art. After layout it
 * scales the background bitmap to the layout's width, shows it, and sizes the dialog window to the
 * scaled image plus a strip below it.
 */
package app.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

/**
 * 按布局宽度缩放背景图，并据此调整对话框窗口大小
 */
public class BackgroundScaleListener implements ViewTreeObserver.OnPreDrawListener {
    public final RateDialogListener dialog;

    public BackgroundScaleListener(RateDialogListener dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onPreDraw() {
        // Removing the listener first keeps this work to a single pass even though a new bitmap is
        // set below.
        dialog.backgroundLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        Bitmap bitmap = BitmapFactory.decodeResource(dialog.activity.getResources(), R.mipmap.rateback);
        // Scale is layout width over bitmap width; a 900 px layout and a 600 px bitmap give 1.5,
        // and a zero width gives 0, which skips resizing.
        float scale = (float) dialog.backgroundLayout.getWidth() / bitmap.getWidth();
        if (scale != 0) {
            Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, scale);
            dialog.backgroundImage.setImageBitmap(scaledBitmap);
            dialog.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            android.view.WindowManager.LayoutParams lp = dialog.dialog.getWindow().getAttributes();
            lp.width = scaledBitmap.getWidth();
            // The window is 56 dp taller than the scaled image, converted to pixels for this
            // activity.
            lp.height = scaledBitmap.getHeight() + ImageUtils.dpToPx(dialog.activity, 56.0F);
            dialog.dialog.getWindow().setAttributes(lp);
        }
        // The decoded source is recycled in both branches, and false cancels this draw pass.
        bitmap.recycle();
        return false;
    }
}

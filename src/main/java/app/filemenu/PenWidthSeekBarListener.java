/*
 * Applies the pen-width seek bar to the signature drawing screen. Each change sets the paint
 * width, the activity's penWidth field and the "penwidth" preference to the same value.
 */
package app.filemenu;

import android.widget.SeekBar;

import com.jaldetor.camscan.ui.activity.Signature_DrawActivity;

import app.util.AppUtils;

/**
 * 画笔宽度调节
 */
public class PenWidthSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final FileDialogs.SignatureDrawListener callback;

    public PenWidthSeekBarListener(FileDialogs dialogs, FileDialogs.SignatureDrawListener listener) {
        this.callback = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        if (callback != null) {
            // The callback must be a Signature_DrawActivity, since it is cast to one. Values below
            // 5 are raised to 5, so a bar at 2 draws with width 5.
            if (value < 5) {
                value = 5;
            }
            ((Signature_DrawActivity) callback).signatureView.setPaintWidth(value);
            ((Signature_DrawActivity) callback).penWidth = value;
            AppUtils.putInt(((Signature_DrawActivity) callback).settings.prefs, "penwidth", value);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

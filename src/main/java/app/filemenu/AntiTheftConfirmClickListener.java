/*
 * Stores the anti-theft password and the on/off flag in preferences when the confirm button is
 * tapped. It then either hands the file path straight back through onAntiTheftSaved, or first
 * watermarks the PDF with the password. The flag is owner.antiTheftOn, the same field
 * AntiTheftToggleClickListener flips, so the saved state is whatever the switch was left at.
 * Watermarking runs on a new thread, and the AntiCounterfeitPdf completion is posted to the UI
 * thread, where the loading dialog is closed and the callback gets the result path.
 */
package app.filemenu;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import androidx.appcompat.app.AlertDialog;
import app.pdf2.AntiCounterfeitPdf;

/**
 * 密码确认按钮点击监听
 */
public class AntiTheftConfirmClickListener implements View.OnClickListener {
    public final FileDialogs owner;
    public final AlertDialog dialog;
    public final EditText textField;
    public final FileDialogs.AntiTheftListener callback;
    public final String filePath;

    public AntiTheftConfirmClickListener(FileDialogs dialogs, AlertDialog appDialog,
                                        EditText editView, FileDialogs.AntiTheftListener listener, String path) {
        this.owner = dialogs;
        this.dialog = appDialog;
        this.textField = editView;
        this.callback = listener;
        this.filePath = path;
    }

    @Override
    public void onClick(View view) {
        // The entry dialog closes first, so it is gone on both the pass-through path and the
        // watermark path.
        dialog.dismiss();
        final String text = textField.getText().toString();
        // Both values are written on every confirm, even when the password is empty.
        AppUtils.putString(owner.settings.prefs, "pdfantitheft", text);
        AppUtils.putBoolean(owner.settings.prefs, "setantitherf", owner.antiTheftOn);
        // When the option is off, the password is empty or there is no PDF yet (the share's PDFs
        // are stamped as they are made), the path is passed on with no processing and no loading
        // dialog.
        if (!owner.antiTheftOn || text == null || text.equals("") || filePath == null) {
            if (callback != null) {
                callback.onAntiTheftSaved(filePath);
            }
            return;
        }
        final Dialog loadingDialog = FileDialogs.createLoadingDialog(owner.activity, "");
        loadingDialog.show();
        final AntiCounterfeitPdf watermarker = new AntiCounterfeitPdf(owner.activity,
                new AntiCounterfeitPdf.WatermarkCallback() {
                    @Override
                    public void onComplete(final String result) {
                        owner.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (callback != null) {
                                    // The callback receives the path that onComplete reports, not
                                    // filePath.
                                    callback.onAntiTheftSaved(result);
                                }
                            }
                        });
                    }
                });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread; only the completion callback touches views.
                watermarker.addWatermark(filePath, text);
            }
        }).start();
    }
}

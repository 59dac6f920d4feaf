/*
 * Handles the result of the e-mail entry dialog opened from the file menu. An invalid entry shows
 * a toast, and a valid one opens the share dialog for the stored files with an export callback
 * that ignores both outcomes.
 */
package app.filemenu;

import com.jaldetor.camscan.R;

import java.util.ArrayList;

import app.util.ImageUtils;

public class EmailSendCallback implements FileDialogs.EmailCallback {
    public final ArrayList files;
    public final FileDialogs owner;

    public EmailSendCallback(FileDialogs parent, ArrayList fileList) {
        this.owner = parent;
        this.files = fileList;
    }
    @Override
    public void onClear() {
        ImageUtils.showToast(owner.activity,
                owner.activity.getResources().getString(R.string.invalidemail));
    }
    @Override
    public void onEmailEntered(String email) {
        // The entered address is not passed on; showShareDialog gets only the file list and the
        // two flags.
        owner.showShareDialog(null, files, false, true,
                new FileDialogs.ExportCallback() {
                    public void onExportFailed(int shareType) {
                    }
                    public void onExportReady(String path, boolean success) {
                    }
                });
    }
}

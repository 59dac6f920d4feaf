/*
 * Confirm-button handler of a delete dialog. It tells the callback that deletion has begun, then
 * starts DeleteTask on a new thread. DeleteTask reads this object's path and files to know what to
 * remove.
 */
package app.filemenu;

import android.content.DialogInterface;

import java.util.ArrayList;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        final FileDialogs owner;
        final FileDialogs.DeleteCallback callback;
        final String path;
        final ArrayList files;

        ConfirmDeleteListener(FileDialogs owner, FileDialogs.DeleteCallback callback, String path, ArrayList files) {
            this.owner = owner;
            this.callback = callback;
            this.path = path;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // onDeleteStarted fires before deletion starts, and onDeleted follows once it has finished.
            if (callback != null) {
                callback.onDeleteStarted();
            }
            // Deletion runs off the UI thread, so the button handler returns at once.
            new Thread(new DeleteTask(this)).start();
        }
    }

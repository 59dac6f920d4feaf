/*
 * Click handler for making a new target during a move or copy. It opens the new-item dialog and
 * hands over a NewTargetCallback. That callback and the tasks it starts read this object's fields
 * to finish the job.
 */
package app.filemenu;

import android.view.View;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;

class NewTargetClickListener implements View.OnClickListener {
        final FileDialogs owner;
        final boolean isFile;
        final AlertDialog dialog;
        /**
         * move picks FileUtil.moveFiles over copyItems in NewTargetMoveTask.
         */
        final boolean move;
        final ArrayList files;
        /**
         * Called on the UI thread after the move or copy has run, when it is not null.
         */
        final FileDialogs.DoneCallback doneCallback;

        NewTargetClickListener(FileDialogs owner, boolean isFile, AlertDialog dialog, boolean move, ArrayList files, FileDialogs.DoneCallback doneCallback) {
            this.owner = owner;
            this.isFile = isFile;
            this.dialog = dialog;
            this.move = move;
            this.files = files;
            this.doneCallback = doneCallback;
        }

        @Override
        public void onClick(View v) {
            // The flag is inverted when passed to the dialog; the chosen name comes back through
            // NewTargetCallback.
            owner.showNewItemDialog(!isFile, new NewTargetCallback(this));
        }
    }

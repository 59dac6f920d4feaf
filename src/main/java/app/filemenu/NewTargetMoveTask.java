/*
 * Background work for a new target: moves or copies the listener's files to newName, then posts
 * NewTargetMoveFinishedTask to the UI thread.
 */
package app.filemenu;

import android.app.Dialog;

class NewTargetMoveTask implements Runnable {
        final NewTargetCallback owner;
        private final String newName;
        final Dialog dialog;

        NewTargetMoveTask(NewTargetCallback owner, String newName, Dialog dialog) {
            this.owner = owner;
            this.newName = newName;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // isFile is passed to FileUtil unchanged; only copyItems also takes the activity.
            if (owner.owner.move) {
                FileUtil.moveFiles(owner.owner.files, newName, owner.owner.isFile);
            } else {
                FileUtil.copyItems(owner.owner.owner.activity, owner.owner.files, newName, owner.owner.isFile);
            }
            // Dismissing the dialog and the callback touch the UI, so they are posted to the main
            // thread.
            owner.owner.owner.activity.runOnUiThread(new NewTargetMoveFinishedTask(this));
        }
    }

/*
 * Background deletion started by ConfirmDeleteListener. It deletes either the single path or the
 * filePath of every ImageOptions entry in files. It then posts DeleteFinishedTask to the UI
 * thread.
 */
package app.filemenu;

import android.app.Activity;

import app.model.ImageOptions;

class DeleteTask implements Runnable {
        final ConfirmDeleteListener owner;

        DeleteTask(ConfirmDeleteListener owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // A non-null path takes priority, and files is then ignored.
            if (owner.path != null) {
                FileUtil.deletePath(owner.owner.activity, owner.path);
            } else {
                for (int i = 0; i < owner.files.size(); i++) {
                    ImageOptions item = (ImageOptions) owner.files.get(i);
                    // Each ImageOptions entry holds its file path in filePath, which is what gets
                    // deleted.
                    FileUtil.deletePath(owner.owner.activity, item.filePath);
                }
            }
            // Completion is posted only when activity is an Activity instance; otherwise onDeleted
            // is not called.
            if (owner.owner.activity instanceof Activity) {
                owner.owner.activity.runOnUiThread(new DeleteFinishedTask(this));
            }
        }
    }

/*
 * Receives the result of the new-item dialog opened by NewTargetClickListener. On success it
 * closes the target dialog, shows a loading dialog and runs NewTargetMoveTask on a new thread with
 * the created path. On failure it shows the fileexisted or folderexisted string as a toast.
 */
package app.filemenu;

import android.app.Dialog;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

class NewTargetCallback implements FileDialogs.NewItemCallback {
        final NewTargetClickListener owner;

        NewTargetCallback(NewTargetClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onCreated(String path) {
            if (owner.dialog != null)
                owner.dialog.dismiss();
            Dialog dialog = FileDialogs.createLoadingDialog(owner.owner.activity, "");
            dialog.show();
            new Thread(new NewTargetMoveTask(this, path, dialog)).start();
        }

        @Override
        public void onCreateFailed() {
            // The message follows the listener's own isFile, not the inverted flag sent to the
            // dialog.
            if (owner.isFile) {
                ImageUtils.showToast(owner.owner.activity, owner.owner.activity.getResources().getString(R.string.fileexisted));
            } else {
                ImageUtils.showToast(owner.owner.activity, owner.owner.activity.getResources().getString(R.string.folderexisted));
            }
        }
    }

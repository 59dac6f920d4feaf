/*
 * Click handler for the password row. When MyApplication.isgold is true, it opens the password
 * dialog with the stored password and updates the views through PasswordRowResultCallback.
 * Otherwise it dismisses the given dialog and calls openIapActivity(4).
 */
package app.filemenu;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldetor.camscan.ui.activity.MyApplication;

class PasswordRowClickListener implements View.OnClickListener {
        final FileDialogs owner;
        final Switch lockSwitch;
        final TextView passwordView;
        private final Dialog dialog;

        PasswordRowClickListener(FileDialogs owner, Switch lockSwitch, TextView passwordView, Dialog dialog) {
            this.owner = owner;
            this.lockSwitch = lockSwitch;
            this.passwordView = passwordView;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            if (MyApplication.isgold) {
                // With no stored password, the lock flag is turned on before the dialog opens,
                // whatever the dialog later returns.
                if (owner.settings.getPdfPassword().equals("")) {
                    owner.settings.setPassword(true);
                }
                owner.showPdfPasswordDialog(owner.settings.getPdfPassword(), new PasswordRowResultCallback(this));

            } else {
                // dialog may be null; it is dismissed only when given.
                if (dialog != null)
                    dialog.dismiss();
                owner.openIapActivity(4);
            }

        }
    }

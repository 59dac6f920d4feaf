/*
 * Opens the password dialog seeded with the stored password and passes a
 * PasswordTextResultCallback, so the switch and the text are refreshed when the dialog reports
 * back. Without MyApplication.isgold, it dismisses the given dialog, if any, and calls
 * openIapActivity(4).
 */
package app.filemenu;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldetor.camscan.ui.activity.MyApplication;

/**
 * Same flow as PasswordRowClickListener: gold users edit the password, others are sent to the purchase
 * screen.
 */
class PasswordTextClickListener implements View.OnClickListener {
        final FileDialogs owner;
        final Switch lockSwitch;
        final TextView passwordView;
        private final Dialog dialog;

        PasswordTextClickListener(FileDialogs owner, Switch lockSwitch, TextView passwordView, Dialog dialog) {
            this.owner = owner;
            this.lockSwitch = lockSwitch;
            this.passwordView = passwordView;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            if (MyApplication.isgold) {
                // An empty stored password turns the lock flag on before the dialog opens,
                // whatever the dialog then returns.
                if (owner.settings.getPdfPassword().equals("")) {
                    owner.settings.setPassword(true);
                }
                owner.showPdfPasswordDialog(owner.settings.getPdfPassword(), new PasswordTextResultCallback(this));
            } else {
                if (dialog != null)
                    dialog.dismiss();
                owner.openIapActivity(4);
            }

        }
    }

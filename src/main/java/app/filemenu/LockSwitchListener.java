/*
 * Toggles the PDF password lock when the switch is tapped and keeps the switch in step with the
 * stored flag. Turning the lock off always succeeds. Turning it on needs MyApplication.isgold;
 * without it the flag stays off, the given dialog is dismissed and openIapActivity(4) is called.
 */
package app.filemenu;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldetor.camscan.ui.activity.MyApplication;

class LockSwitchListener implements View.OnClickListener {
        final FileDialogs owner;
        final Switch lockSwitch;
        final TextView passwordView;
        private final Dialog dialog;

        LockSwitchListener(FileDialogs owner, Switch lockSwitch, TextView passwordView, Dialog dialog) {
            this.owner = owner;
            this.lockSwitch = lockSwitch;
            this.passwordView = passwordView;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            if (owner.settings.isPassword()) {
                owner.settings.setPassword(false);
                // setChecked re-syncs the switch with the stored flag after the tap.
                lockSwitch.setChecked(false);

            } else {
                if (MyApplication.isgold) {
                    owner.settings.setPassword(true);

                    lockSwitch.setChecked(true);
                    // The password dialog opens only when no password is stored yet;
                    // PasswordResultCallback then refreshes the switch and the text. With a
                    // password already stored, the lock is simply switched on.
                    if (owner.settings.getPdfPassword().equals("")) {
                        owner.showPdfPasswordDialog(owner.settings.getPdfPassword(), new PasswordResultCallback(this));
                    }
                } else {
                    owner.settings.setPassword(false);
                    lockSwitch.setChecked(false);
                    if (dialog != null)
                        dialog.dismiss();
                    owner.openIapActivity(4);

                }
            }


        }
    }

package app.filemenu;

/**
 * Updates the switch and password text of a PasswordRowClickListener after the password dialog closes.
 */
class PasswordRowResultCallback implements FileDialogs.PasswordCallback {
        private final PasswordRowClickListener owner;

        PasswordRowResultCallback(PasswordRowClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onPasswordSet(boolean done) {
            // When done is false, the switch and password text stay as they were.
            if (done) {
                // The switch is synced to the stored setting, which the dialog may have changed.
                owner.lockSwitch.setChecked(owner.owner.settings.isPassword());
                // isShowPdfPassword picks plain text or a mask. Either way the text is read from
                // settings, not from the dialog.
                if (owner.owner.settings.isShowPdfPassword()) {
                    owner.passwordView.setText(owner.owner.settings.getPdfPassword());
                } else {
                    // hide the password behind one asterisk per character
                    String pass_view = "";
                    // Masks with one asterisk per character, so a five character password shows
                    // "*****".
                    for (int j = 0; j < owner.owner.settings.getPdfPassword().length(); j++) {
                        pass_view = pass_view + "*";
                    }
                    owner.passwordView.setText(pass_view);
                }

            }
        }
    }

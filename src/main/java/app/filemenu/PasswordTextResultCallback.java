package app.filemenu;

/**
 * Updates the switch and password text of a PasswordTextClickListener once the password dialog reports
 * completion.
 */
class PasswordTextResultCallback implements FileDialogs.PasswordCallback {
        private final PasswordTextClickListener owner;

        PasswordTextResultCallback(PasswordTextClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onPasswordSet(boolean done) {
            // Nothing changes when the dialog reports done as false.
            if (done) {
                // Mirrors the stored flag, since the dialog may have enabled or kept protection.
                owner.lockSwitch.setChecked(owner.owner.settings.isPassword());
                // The shown text is always read back from settings, so it reflects what the dialog
                // stored.
                if (owner.owner.settings.isShowPdfPassword()) {
                    owner.passwordView.setText(owner.owner.settings.getPdfPassword());
                } else {
                    // hide the password behind one asterisk per character
                    String pass_view = "";
                    // Masked text keeps the password length, so "abc" shows as "***".
                    for (int j = 0; j < owner.owner.settings.getPdfPassword().length(); j++) {
                        pass_view = pass_view + "*";
                    }
                    owner.passwordView.setText(pass_view);
                }

            }
        }
    }

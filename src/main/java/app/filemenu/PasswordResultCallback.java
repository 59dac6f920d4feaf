/*
 * Refreshes the lock switch and the password text after the password dialog opened by
 * LockSwitchListener reports back.
 */
package app.filemenu;

class PasswordResultCallback implements FileDialogs.PasswordCallback {
    private final LockSwitchListener owner;

    PasswordResultCallback(LockSwitchListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPasswordSet(boolean done) {
        // With done false, neither view changes.
        if (done) {
            owner.lockSwitch.setChecked(owner.owner.settings.isPassword());
            if (owner.owner.settings.isShowPdfPassword()) {
                owner.passwordView.setText(owner.owner.settings.getPdfPassword());
            } else {
                // hide the password behind one asterisk per character
                String pass_view = "";
                // Example: a five-character password is shown as five asterisks.
                for (int j = 0; j < owner.owner.settings.getPdfPassword().length(); j++) {
                    pass_view = pass_view + "*";
                }

                owner.passwordView.setText(pass_view);
            }

        }
    }
}

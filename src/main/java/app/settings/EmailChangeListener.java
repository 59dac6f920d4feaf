/*
 * Receives the result of the email dialog and mirrors it into the settings fragment, setting both
 * the preference summary and the fragment's email field. Clearing sets both to an empty string.
 */
package app.settings;

import app.filemenu.FileDialogs;

public class EmailChangeListener implements FileDialogs.EmailCallback {

    public final SettingsFragment fragment;

    public EmailChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClear() {
        fragment.emailPref.setSummary("");
        // Only the fragment's in-memory field changes here; nothing in this class writes the
        // address to storage.
        fragment.email = "";
    }

    @Override
    public void onEmailEntered(String email) {
        fragment.emailPref.setSummary(email);
        fragment.email = email;
    }
}

/*
 * Flips the shared owner.antiTheftOn flag on each click and mirrors it in the switch and in
 * whether the password field can be edited; AntiTheftConfirmClickListener later reads and saves
 * that same flag.
 */
package app.filemenu;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

/**
 * 防盗开关点击监听
 */
public class AntiTheftToggleClickListener implements View.OnClickListener {
    public final FileDialogs owner;
    public final Switch toggle;
    public final EditText passwordField;

    public AntiTheftToggleClickListener(FileDialogs dialogs, Switch switchView, EditText editView) {
        this.owner = dialogs;
        this.toggle = switchView;
        this.passwordField = editView;
    }

    @Override
    public void onClick(View view) {
        // The switch is set from the flag rather than read from it, so the flag decides the state.
        if (owner.antiTheftOn) {
            owner.antiTheftOn = false;
            toggle.setChecked(false);
            passwordField.setEnabled(false);
        } else {
            owner.antiTheftOn = true;
            toggle.setChecked(true);
            passwordField.setEnabled(true);
        }
    }
}

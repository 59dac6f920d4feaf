/*
 * TimerTask that, when its Timer fires, toggles the soft keyboard through the input method service
 * taken from the EditText's context.
 */
package app.permission;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

/**
 * 描  述：显示键盘的 TimerTask
 */

public class KeyboardShowTask extends TimerTask {
    public final EditText editText;

    public KeyboardShowTask(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // This is a toggle: if the keyboard is already showing, the call hides it instead.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

/*
 * On a successful sign-in, records the login state, confirms with a long toast, then opens the
 * backup screen and closes the choose screen.
 */
package app.listener;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.BackUpActivity;
import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;

public class SignInSuccessListener implements OnSuccessListener {

    public final BackUpChooseActivity activity;

    public SignInSuccessListener(BackUpChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        // Stored before the new activity starts, so the saved state is already 1 when it opens.
        activity.prefs.setLoginState(1);
        Toast.makeText(
                        activity,
                        activity.getResources().getString(R.string.loginsuccessful),
                        Toast.LENGTH_LONG)
                .show();
        // Go to BackUpActivity
        activity.startActivity(new Intent(activity, BackUpActivity.class));
        // Finishing removes the choose screen from the back stack.
        activity.finish();
    }
}

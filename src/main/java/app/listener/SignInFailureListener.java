/*
 * On a failed Google sign-in, prints the error's stack trace and shows a short toast with the
 * login-failed text; the choose screen stays open and the stored login state is unchanged.
 */
package app.listener;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;

public class SignInFailureListener implements OnFailureListener {
    public final BackUpChooseActivity activity;

    public SignInFailureListener(BackUpChooseActivity activity) {
        this.activity = activity;
    }
    public void onFailure(Exception error) {
        error.printStackTrace();
        Toast.makeText(
                        activity,
                        activity.getResources().getString(R.string.loginfailed),
                        Toast.LENGTH_SHORT)
                .show();
    }
}

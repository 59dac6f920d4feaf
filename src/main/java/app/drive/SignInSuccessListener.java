package app.drive;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * After sign-in, sets up the Drive service and then reports success with the account's e-mail.
 */
public class SignInSuccessListener implements OnSuccessListener<Object>{

    public final DriveBackupManager owner;

    public SignInSuccessListener(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {

        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) result;

        owner.initDriveService(googleSignInAccount);

        if(owner.callback!=null)
        {
            owner.callback.onResult(true,googleSignInAccount.getEmail());
        }

    }
}

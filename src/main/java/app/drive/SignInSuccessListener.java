package app.drive;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * After sign-in, sets up the Drive service and then reports success with the account's name field.
 */
public class SignInSuccessListener implements d.f.b.b.p.e_2{

    public final DriveBackupManager owner;

    public SignInSuccessListener(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void a(Object result) {

        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) result;

        owner.initDriveService(googleSignInAccount);

        if(owner.callback!=null)
        {
            owner.callback.onResult(true,googleSignInAccount.o);
        }

    }
}

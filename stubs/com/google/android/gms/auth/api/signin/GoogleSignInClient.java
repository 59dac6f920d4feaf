package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's client (play-services-auth), see GoogleSignIn: signing in is
 * picking a Google account in the system's account chooser, signing out forgets it.
 */
public class GoogleSignInClient {

    private final Context context;

    /**
     * Options ignored: no id token or scopes are requested.
     */
    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        context.getSharedPreferences(GoogleSignIn.PREFS, 0).edit().remove(GoogleSignIn.KEY_ACCOUNT).commit();
        return Tasks.forResult(null);
    }
}

package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's entry point (play-services-auth). Signing in is a service of Google
 * Play services, which can't be had here: the Google account the user picks in the system's account
 * chooser (GoogleSignInClient.getSignInIntent) becomes the signed-in account, kept in the app's
 * preferences file "google_signin" until GoogleSignInClient.signOut.
 */
public final class GoogleSignIn {

    static final String PREFS = "google_signin";
    static final String KEY_ACCOUNT = "account";

    /** Context of the last client made; the sign-in result is kept in its preferences. */
    static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = context.getSharedPreferences(PREFS, 0).getString(KEY_ACCOUNT, null);
        return name == null ? null : GoogleSignInAccount.fromAccount(new Account(name, "com.google"));
    }

    /**
     * Reads the account chooser's answer; a picked account is signed in, anything else fails as a
     * cancelled sign-in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || appContext == null) {
            // Fails with CommonStatusCodes.CANCELED here; the library reports a cancelled sign-in
            // as GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        appContext.getSharedPreferences(PREFS, 0).edit().putString(KEY_ACCOUNT, name).commit();
        return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(name, "com.google")));
    }
}

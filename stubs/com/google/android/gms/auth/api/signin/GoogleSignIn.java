package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (the sign-in service can't be had here). The sign-in screen
 * answers with an intent holding the account as the extras "email", "idToken" and
 * "serverAuthCode", or, when it signed nobody in, its "statusCode".
 */
public class GoogleSignIn {
    /** The status code of a sign-in that the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;
    /** The status code of a sign-in that returned no result. */
    private static final int INTERNAL_ERROR = 8;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(INTERNAL_ERROR));
        }
        // Reads the account from plain extras. The real library unparcels its own sign-in result
        // from the intent instead.
        String email = data.getStringExtra("email");
        if (email == null) {
            return new Task<>(null, new ApiException(data.getIntExtra("statusCode", SIGN_IN_CANCELLED)));
        }
        return new Task<>(new GoogleSignInAccount(email, data.getStringExtra("idToken"),
                data.getStringExtra("serverAuthCode")), null);
    }
}

package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in's client (the sign-in service can't be had here): its sign-in
 * intent asks the sign-in screen for what the options request.
 */
public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtras(options.requests);
    }

    public Task<Void> signOut() {
        // Signs nobody out here, while the real client clears the signed-in account.
        return new Task<>(null, null);
    }
}

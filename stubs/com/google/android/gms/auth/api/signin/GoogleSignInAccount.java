package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's account (the sign-in service can't be had here).
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String idToken, String serverAuthCode) {
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}

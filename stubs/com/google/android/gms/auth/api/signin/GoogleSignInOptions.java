package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Stand-in for Google sign-in's options (the sign-in service can't be had here): what the app
 * asks the sign-in screen for, handed to it as the sign-in intent's extras.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Bundle());

    final Bundle requests;

    private GoogleSignInOptions(Bundle requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final Bundle requests;
        private final ArrayList<String> scopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            requests = new Bundle(options.requests);
        }

        /**
         * Here forceCodeForRefreshToken is ignored and serverClientId goes unchecked, unlike the
         * real builder, which rejects an empty id.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            requests.putString("serverAuthCode", serverClientId);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            requests.putString("idToken", serverClientId);
            return this;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope.toString());
            return this;
        }

        public Builder requestEmail() {
            requests.putBoolean("email", true);
            return this;
        }

        public Builder requestProfile() {
            requests.putBoolean("profile", true);
            return this;
        }

        public GoogleSignInOptions build() {
            Bundle options = new Bundle(requests);
            options.putStringArrayList("scopes", scopes);
            return new GoogleSignInOptions(options);
        }
    }
}

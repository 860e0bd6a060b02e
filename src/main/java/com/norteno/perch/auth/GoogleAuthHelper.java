/*
 * Runs Google sign-in for a WebActivity and hands the resulting email and token, or an error, back
 * to that activity. signIn builds options for either an ID token (mobile) or a server auth code
 * with extra scopes, signs out any prior Google session, then launches the sign-in screen. The
 * activity must forward its onActivityResult here, where the request code decides which token to
 * read. Any provider other than Google is rejected with a 501 error.
 */
package com.norteno.perch.auth;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.norteno.perch.R;
import com.norteno.perch.util.SocialProvider;
import com.norteno.perch.webclient.WebActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

public class GoogleAuthHelper {
    /**
     * Both request codes come from the class hash code and differ by one. The interactive code
     * marks a mobile ID-token flow; the silent code marks a server-auth-code flow.
     */
    public static int requestCodeInteractive = GoogleAuthHelper.class.hashCode();
    public static int requestCodeSilent = GoogleAuthHelper.class.hashCode() + 1;
    private final WebActivity activity;

    public GoogleAuthHelper(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a client with default options only to end the current Google session; the returned
     * task is not awaited.
     */
    public void signOut() {
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignInOptions gso = signInOptionsBuilder.build();

        GoogleSignIn.getClient(activity, gso).signOut();
    }

    public void signIn(String providerName, boolean isMobile, String scopesConfig) {
        if (SocialProvider.GOOGLE_PLUS.getIdentifier().equals(providerName)) {
            GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

            if (!isMobile) {
                // The true argument asks for a code that can also be exchanged for a refresh
                // token.
                signInOptionsBuilder.requestServerAuthCode(activity.getString(R.string.google_client_id), true);
                if (scopesConfig != null) {
                    // Scopes arrive as one space-separated string; for example, "email profile"
                    // requests two scopes.
                    for (String scopeStr: scopesConfig.split(" ")) {
                        signInOptionsBuilder.requestScopes(new Scope(scopeStr));
                    }
                }
            } else {
                signInOptionsBuilder.requestIdToken(activity.getString(R.string.google_client_id));
                signInOptionsBuilder.requestEmail();
                signInOptionsBuilder.requestProfile();
            }

            final GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptionsBuilder.build());
            // Sign out first, then start the sign-in flow once that completes
            client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Intent signInIntent = client.getSignInIntent();
                    // The request code records which flow started, so the result handler knows
                    // whether to read the ID token or the auth code.
                    activity.startActivityForResult(signInIntent,  isMobile? requestCodeInteractive: requestCodeSilent);
                }
            });
        } else {
            activity.onProviderLoginError(providerName, 501, "Provider Not Supported", "Provider Not Supported");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying other request codes are ignored, so the activity can forward every
        // result here.
        if (requestCode == requestCodeInteractive || requestCode == requestCodeSilent) {
            handleProviderResult(SocialProvider.GOOGLE_PLUS, data, requestCode == requestCodeInteractive)  ;
        }

    }

    private void handleProviderResult(SocialProvider provider, Intent data, boolean isMobile) {
        if (provider == SocialProvider.GOOGLE_PLUS) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, isMobile);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean isMobile) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The mobile flow reads the ID token requested by requestIdToken; the other flow reads
            // the server auth code.
            String providerToken = isMobile? account.getIdToken(): account.getServerAuthCode();

            activity.onProviderLogin(SocialProvider.GOOGLE_PLUS.getIdentifier(), account.getEmail(), providerToken);
        } catch (ApiException exception) {
            // Failures pass the API status code and messages straight to the activity.
            activity.onProviderLoginError(SocialProvider.GOOGLE_PLUS.getIdentifier(), exception.getStatusCode(), exception.getMessage(),  exception.getLocalizedMessage());

        }
    }

}

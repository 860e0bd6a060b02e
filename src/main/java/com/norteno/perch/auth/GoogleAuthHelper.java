package com.norteno.perch.auth;

import android.content.Intent;

import c.a.a.b.h.h_2;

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
    public static int requestCodeInteractive = GoogleAuthHelper.class.hashCode();
    /**
     * The two codes are consecutive so onActivityResult can tell them apart. Both come from the
     * class hash of the running process.
     */
    public static int requestCodeSilent = GoogleAuthHelper.class.hashCode() + 1;
    private final WebActivity activity;

    public GoogleAuthHelper(WebActivity activity) {
        this.activity = activity;
    }

    public void signOut() {
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.p);
        GoogleSignInOptions gso = signInOptionsBuilder.a();

        GoogleSignIn.a(activity, gso).j();
    }

    public void signIn(String providerName, boolean isMobile, String scopesConfig) {
        // Only GOOGLE_PLUS is handled. Any other provider is reported to the activity as error
        // 501.
        if (SocialProvider.GOOGLE_PLUS.getIdentifier().equals(providerName)) {
            GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.p);

            if (!isMobile) {
                signInOptionsBuilder.a(activity.getString(R.string.google_client_id), true);
                if (scopesConfig != null) {
                    // Scopes are space-separated, so "email profile" adds two scopes. A null
                    // scopesConfig adds none.
                    for (String scopeStr: scopesConfig.split(" ")) {
                        signInOptionsBuilder.a(new Scope(scopeStr));
                    }
                }
            } else {
                signInOptionsBuilder.a(activity.getString(R.string.google_client_id));
                signInOptionsBuilder.b();
                signInOptionsBuilder.c();
            }

            final GoogleSignInClient client = GoogleSignIn.a(activity, signInOptionsBuilder.a());
            // Sign out first, then start the sign-in flow once that completes
            client.j().a(activity, new c.a.a.b.h.c_2<Void>() {
                @Override
                public void a(h_2<Void> task) {
                    Intent signInIntent = client.i();
                    // The mobile flow uses requestCodeInteractive and the other flow uses
                    // requestCodeSilent. The result handler recovers isMobile from this code
                    // alone.
                    activity.startActivityForResult(signInIntent,  isMobile? requestCodeInteractive: requestCodeSilent);
                }
            });
        } else {
            activity.onProviderLoginError(providerName, 501, "Provider Not Supported", "Provider Not Supported");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCodeInteractive || requestCode == requestCodeSilent) {
            // isMobile is not stored on the helper, so it is rebuilt here from which request code
            // came back.
            handleProviderResult(SocialProvider.GOOGLE_PLUS, data, requestCode == requestCodeInteractive)  ;
        }

    }

    private void handleProviderResult(SocialProvider provider, Intent data, boolean isMobile) {
        if (provider == SocialProvider.GOOGLE_PLUS) {
            h_2<GoogleSignInAccount> task = GoogleSignIn.a(data);
            handleSignInResult(task, isMobile);
        }
    }


    private void handleSignInResult(h_2<GoogleSignInAccount> completedTask, boolean isMobile) {
        try {
            GoogleSignInAccount account = completedTask.a(ApiException.class);

            // The two flows pass different account values as the token. Keep this in step with the
            // options chosen in signIn for each flow.
            String providerToken = isMobile? account.l(): account.o();

            activity.onProviderLogin(SocialProvider.GOOGLE_PLUS.getIdentifier(), account.k(), providerToken);
        } catch (ApiException exception) {
            // Sign-in failures go to onProviderLoginError with the exception's code and both
            // messages.
            activity.onProviderLoginError(SocialProvider.GOOGLE_PLUS.getIdentifier(), exception.a(), exception.getMessage(),  exception.getLocalizedMessage());

        }
    }

}

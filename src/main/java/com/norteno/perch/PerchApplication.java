/*
 * Creates the shared HTTP client and resets the session store when the process starts. Static
 * checks sort URIs into app, developer or email links and report the build flavour from fixed
 * constants.
 */
package com.norteno.perch;

import android.app.Application;
import android.net.Uri;

import com.norteno.perch.network.PerchClient;
import com.norteno.perch.util.SessionStore;

/**
 * Application subclass that sets up the HTTP client and session store
 */

public class PerchApplication extends Application {

    /**
     * Matches only when isDebug() is true, which it is not here, so dev hosts and private 10.x or
     * 192.168.x addresses never count.
     */
    private static boolean isDevHost(Uri uri) {
        return isDebug() && uri.getHost() != null &&
               ( uri.getHost().equals("dev.devhost.example")
            || uri.getHost().startsWith("10.")
            || uri.getHost().startsWith("192.168."));
    }

    public static boolean isPerchUrl(Uri uri) {
        // data: URIs count as app URLs whatever their host.
        return uri != null && ( "data".equals(uri.getScheme()) || (uri.getHost() != null && ( uri.getHost().endsWith(".app.example") || isDevHost(uri))));
    }

    public static boolean isEmailUrl(Uri uri) {
        return uri != null && "email.mailhost.example".equals(uri.getHost());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything calls PerchClient.getInstance(), which throws otherwise.
        PerchClient.initialize(this);
        SessionStore.reset(this);
    }

    public static boolean isTest() { return false; }

    public static boolean isProduction() { return true; }

    public static boolean isQa() { return false; }

    public static boolean isStaging() { return false; }

    public static boolean isDebug() { return false; }

    public static boolean isPreview() { return false; }
}

/*
 * Keeps one process-wide logged-in flag and acts on every change. Logging in drops any stale push
 * registration. Logging out removes the registration and clears PerchClient's session.
 */
package com.norteno.perch.webclient;

import android.content.Context;

import com.norteno.perch.gcm.PushRegistration;
import com.norteno.perch.network.PerchClient;

/**
 * Holds whether the web app's user is logged in, and joins push registration and the HTTP
 * session to it
 */
public class LoginStateNotifier {
    /**
     * The flag is static and not stored, so every new process starts logged out.
     */
    private static boolean loggedIn = false;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        LoginStateNotifier.loggedIn = loggedIn;
        if (loggedIn) {
            // with no registration stored, a fresh token reaches PushReceiver while logged in
            PushRegistration.unregisterIfNeeded(context);
        } else {
            PushRegistration.unregister(context);
            PerchClient.clearSession();
        }
    }
}

/*
 * Hands a session stored in the app's preferences over to the web client exactly once. reset
 * deletes the perch.db database and loads the username, remember-me and session cookies into the
 * static currentSession. takeUsername then pushes the cookies to WebSessionCookies, erases the
 * stored keys and clears the field. takeUsername returns null unless reset has run and found a
 * complete session.
 */
package com.norteno.perch.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norteno.perch.webclient.WebSessionCookies;

/**
 * Transfers session information stored in an Android application into the web client's cookies.
 */
public class SessionStore {

  /**
   * Shared by reset and takeUsername; it is non-null only between a reset that found a full
   * session and the next takeUsername.
   */
  private static Session currentSession;

  /**
   * Transfers session cookies (if present) to the web client's cookies and returns the username
   * associated with the session.
   *
   * Returns <code>null</code> if no session information is available.
   */
  public static String takeUsername(Context context) {
      if (currentSession != null) {
        WebSessionCookies.setCookies(currentSession.rememberMe, currentSession.jsessionId);
        String username = currentSession.username;
        // Clearing both the preferences and the field makes a second call return null instead of
        // handing the same cookies over again.
        currentSession.clear(context);
        currentSession = null;
        return username;
      }
    return null;
  }

  /**
   * Deletes the application database and loads any session stored in the preferences, so that
   * a later {@link #takeUsername(Context)} can hand it over.
   */
  public static void reset(Context context) {
    context.deleteDatabase("perch.db");
    currentSession = Session.load(context);
  }

  private static class Session {
    String username;
    String rememberMe;
    String jsessionId;

    Session(String username, String rememberMe, String jsessionId) {
      this.username = username;
      this.rememberMe = rememberMe;
      this.jsessionId = jsessionId;
    }

    static Session load(Context context) {
      SharedPreferences user = userPreferences(context);
      SharedPreferences cookie = cookiePreferences(context);
      String username = user.getString("username", null);
      String rememberMe = cookie.getString("mojo_remember_me", null);
      String jsessionId = cookie.getString("JSESSIONID", null);
      // All three values must be present; for example, a stored username with no JSESSIONID cookie
      // yields no session at all.
      if (username != null && rememberMe != null && jsessionId != null) {
        return new Session(username, rememberMe, jsessionId);
      } else {
        return null;
      }
    }

    static SharedPreferences cookiePreferences(Context context) {
      return context.getSharedPreferences("com.norteno.perch.client.PerchCookieStore", Context.MODE_PRIVATE);
    }

    static SharedPreferences userPreferences(Context context) {
      return context.getSharedPreferences("com.norteno.perch.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Removes only these three keys and leaves the other entries of both preference files in
     * place.
     */
    void clear(Context context) {
      SharedPreferences.Editor user = userPreferences(context).edit();
      user.remove("username");
      user.apply();
      SharedPreferences.Editor cookie = cookiePreferences(context).edit();
      cookie.remove("mojo_remember_me");
      cookie.remove("JSESSIONID");
      cookie.apply();
    }
  }
}

/*
 * Bridges the page's JavaScript and WebActivity in both directions. Methods marked
 * @JavascriptInterface are exposed to the page as the perchApp object and run on a WebView
 * background thread, so those that touch views post a Runnable to the WebView to run on the UI
 * thread. The plain public methods go the other way: they call window.perchWeb functions through
 * evaluateJavascript, with string arguments escaped by jsQuote. Reminder calls hash the page's key
 * into a notification id and hand off to ReminderNotificationReceiver.
 */
package com.norteno.perch.webclient;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.norteno.perch.network.DataResponse;
import com.norteno.perch.network.Response;
import com.norteno.perch.notifications.ReminderNotificationReceiver;
import com.norteno.perch.util.DeviceUtils;
import com.norteno.perch.util.Logger;
import com.norteno.perch.util.SessionStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PerchAppWebInterface {
    private static final String TAG = "PerchAppWebInterface";

    private final WebActivity activity;
    private final WebView webView;
    /**
     * A single Runnable is reused for every stateChangeStarted call because it carries no per-call
     * data; running it clears the pull-to-refresh spinner.
     */
    private final Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            activity.onStateChangeFinished();
        }
    };

    public PerchAppWebInterface(WebActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // JAVASCRIPT WEB INTERFACE METHODS
    // The following methods will be called by web client.

    @JavascriptInterface
    public void apiError(String json) {
        Response response = null;
        Gson gson = new Gson();
        // Parses first as DataResponse and only on a syntax error retries as the plainer Response;
        // if both fail, the raw JSON is logged and no error screen is shown.
        try {
            response = gson.fromJson(json, DataResponse.class);
        } catch (JsonSyntaxException ex) {
            try {
                response = gson.fromJson(json, Response.class);
            } catch (JsonSyntaxException ex2) {
                Logger.error(TAG, "API Error JSON: %s", ex2, json);
            }
        }
        if (response != null) {
            Logger.error(TAG, "API Error: %s", response);
            // Only code -1 or a server 5xx switches to the error screen; for example 503 does,
            // while 404 is only logged.
            if (response.code == -1
                    || (response.code >= 500 && response.code <= 599)) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showError();
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void appLoaded() {
        // web library has been loaded
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.markAppLoaded();
            }
        });
    }

    @JavascriptInterface
    public void appVisible() {
        // hide loading/splash screen
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.revealApp();
            }
        });
    }

    @JavascriptInterface
    public void clearHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public boolean createReminder(String key, String pubDate, String shortMsg, String msg, String contentUrl) {
        // pubDate must follow this pattern, with English day and month names, a 24-hour time and a
        // numeric zone offset such as +0000; a string that does not match is logged and the call
        // returns false.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        try {
            Date date = dateFormat.parse(pubDate);
            // The same key always maps to the same id, so creating a reminder again replaces the
            // earlier alarm, and isReminderScheduled finds it.
            int notificationId = key.hashCode();
            return ReminderNotificationReceiver.scheduleReminder(activity,
                    notificationId, date.getTime(), shortMsg, msg, Uri.parse(contentUrl));
        } catch (ParseException e) {
            Logger.error(TAG, "createReminder was unable to parse " + pubDate, e);
        }
        return false;
    }

    @JavascriptInterface
    public String getLoggedInUser() {
        return SessionStore.takeUsername(activity);
    }

    @JavascriptInterface
    public void goBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.goBackOrMinimize();
            }
        });
    }

    @JavascriptInterface
    public int getVersionCode() {
        // Same number the activity writes into the WebView user agent string.
        return 3059;
    }

    @JavascriptInterface
    public boolean isImagePickerSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isProviderLoginSupported(String provider) {
        return activity.isProviderSupported(provider);
    }

    @JavascriptInterface
    public boolean isReminderScheduled(String key, String shortMsg, String msg, String contentUrl) {
        // Hashes the key exactly as createReminder does, so both calls refer to the same alarm.
        int reminderId = key.hashCode();
        return ReminderNotificationReceiver.isReminderScheduled(activity, reminderId, shortMsg, msg, Uri.parse(contentUrl));
    }

    @JavascriptInterface
    public void loggedIn() {
        // relay message on login
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.onLoggedIn();
            }
        });
    }

    @JavascriptInterface
    public void loggedOut() {
        // relay message on logout
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.onLoggedOut();
            }
        });
    }

    @JavascriptInterface
    public void providerLogin(final String provider, final boolean success, final String msg) {
        // start the provider sign-in
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.onProviderLoginResult(provider, success, msg);
            }
        });
    }

    @JavascriptInterface
    public void setRefreshable(final boolean set) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.setSwipeEnabled(set);
            }
        });
    }

    @JavascriptInterface
    public void showShareSheet(String location) {
        DeviceUtils.showShareSheet(activity, location);
    }

    @JavascriptInterface
    public void stateChangeStarted() {
        // Posts the shared runnable, which ends the refresh indicator through
        // onStateChangeFinished.
        webView.post(stopRefreshRunnable);
    }

    @JavascriptInterface
    public void toast(String message) {
        Logger.debug(TAG, "[toast] %s", message);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    // NATIVE WEB INTERFACE METHODS

    public void back() {
        runJavascript("window.perchWeb.back();");
    }

    public void refresh() {
        runJavascript("window.perchWeb.refresh();");
    }

    public void setLocation(String url) {
        // Navigates within the already running page app instead of reloading the WebView; quoting
        // makes the URL arrive as one string literal.
        runJavascript(String.format("window.perchWeb.goUrl(%s);", jsQuote(url)));
    }

    public void providerLoginError(final String provider, int code, String msg, String reason) {
        // code is inserted as a bare number while the strings are quoted; for example provider x,
        // 401, m and r become 'x', 401, 'm', 'r'.
        String args = String.format("%s, %s, %s, %s", jsQuote(provider), code, jsQuote(msg), jsQuote(reason));
        // relay message on provider login error
        runJavascript(String.format("window.perchWeb.providerLoginError(%s);", args));
    }

    public void providerLogin(final String provider, String status, String message) {
        String args = String.format("%s, %s, %s", jsQuote(provider), jsQuote(status), jsQuote(message));
        // relay message after provider authentication
        runJavascript(String.format("window.perchWeb.providerLogin(%s);", args));
    }

    /**
     * Turns text into a single-quoted JavaScript literal. Backslashes are escaped first so the
     * later escapes are not doubled, then quotes and line breaks; for example It's becomes
     * 'It\'s', and null becomes the bare null literal.
     */
    private String jsQuote(String text) {
        if (text == null) {
            return "null";
        } else {
            return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") + "'";
        }
    }

    private void runJavascript(String js) {
        // Passing null as the callback discards whatever the script returns.
        webView.evaluateJavascript(js, null);
    }
}

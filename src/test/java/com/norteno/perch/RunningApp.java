/*
 * Test helper that starts WebActivity through Robolectric's full lifecycle and exposes the
 * activity, its WebView and the JavaScript object the page reaches as perchApp. Its helpers run
 * pending main-looper work before reading view or JavaScript state, and poll for an activity
 * started from another thread.
 */
package com.norteno.perch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.norteno.perch.webclient.PerchAppWebInterface;
import com.norteno.perch.webclient.WebActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as the tests drive it: WebActivity started from an intent, its WebView and the bridge
 * that the page calls.
 */
public class RunningApp {
    public final ActivityController<WebActivity> controller;
    public final WebActivity activity;
    public final WebView webView;
    public final PerchAppWebInterface bridge;

    public RunningApp(Intent intent) {
        // setup() runs create, start, resume and the activity's visibility steps, so the views
        // exist before they are looked up.
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // This is the object that WebActivity registered on the WebView under the name perchApp.
        bridge = (PerchAppWebInterface) shadowOf(webView).getJavascriptInterface("perchApp");
    }

    /** Started as the launcher starts it. */
    public static RunningApp launch() {
        Context app = RuntimeEnvironment.getApplication();
        return new RunningApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public String lastJs() {
        // Idling first lets evaluateJavascript calls posted to the main thread run.
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    public boolean shown(int id) {
        idle();
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app starts, from any thread, waited for up to 5 seconds. */
    public static Intent awaitStartedActivity() throws InterruptedException {
        // 100 tries 50 ms apart make up the 5 second limit. Null is returned if no activity
        // started.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }
}

/*
 * Robolectric tests of the activity that hosts the web app. Each test starts its own RunningApp
 * and then acts as the web page through the bridge, as Android through intents, activity results,
 * back presses and permission results, or as the WebView through its shadow's clients. Checks read
 * which views show, what the WebView loaded or was told to do, and the last JavaScript sent to
 * window.perchWeb. Order matters: before appLoaded, links, retry and back act on the WebView or
 * the activity itself, and after it they become perchWeb calls. Steps checked only after
 * RunningApp.idle() are expected to take effect once that idle has run.
 */
package com.norteno.perch.webclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.R;
import com.norteno.perch.RunningApp;
import com.norteno.perch.network.PerchClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The page loaded when no app link applies. It is plain http, while app links map to https
     * URLs.
     */
    private static final String HOME = "http://www.app.example/";

    /**
     * Builds a VIEW intent with uri as its data, the way a tapped link reaches the activity.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launcherStartsTheWebAppBehindTheSplash() {
        // These checks run before launch, so the application's own setup has to provide the
        // PerchClient instance.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PerchApplication);
        assertNotNull(PerchClient.getInstance());
        RunningApp app = RunningApp.launch();
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("PERCH"));
        assertNotNull(notifications.getNotificationChannel("REMINDER"));
        // Until the web app reports itself, the splash shows and the pull-to-refresh content stays
        // hidden.
        assertTrue(app.shown(R.id.splash));
        assertFalse(app.shown(R.id.pull_to_refresh));
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(app.bridge);
        // A fresh WebView gives the stock user agent, so the check proves the app appends "
        // PerchAndroid/3059 (Perch)" to it instead of replacing it. 3059 is the same number
        // getVersionCode returns in smallBridgeCalls.
        String defaultUserAgent = new WebView(app.activity).getSettings().getUserAgentString();
        assertEquals(defaultUserAgent + " PerchAndroid/3059 (Perch)", app.webView.getSettings().getUserAgentString());
        assertEquals(HOME, shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void appLinkLoadsItsWebUrlThenGoesToTheLoadedWebApp() {
        RunningApp app = new RunningApp(view("perchapps://www.app.example/inbox/thread/7"));
        assertEquals("https://www.app.example/inbox/s/7", shadowOf(app.webView).getLastLoadedUrl());
        app.bridge.appLoaded();
        RunningApp.idle();
        // Once the web app has loaded, a new link no longer reloads the page. It is handed to
        // perchWeb.goUrl in its https form, here with the path /inbox unchanged.
        app.controller.newIntent(view("perchapps://www.app.example/inbox"));
        assertEquals("window.perchWeb.goUrl('https://www.app.example/inbox');", app.lastJs());
    }

    @Test
    public void dataThatIsNoAppLinkLoadsHome() {
        // A link to another host and a VIEW intent with no data both fall back to HOME.
        assertEquals(HOME, shadowOf(new RunningApp(view("https://elsewhere.example/inbox")).webView).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(new RunningApp(new Intent(Intent.ACTION_VIEW)).webView).getLastLoadedUrl());
    }

    @Test
    public void appVisibleRevealsTheLoadedWebApp() {
        RunningApp app = RunningApp.launch();
        // No idle step is needed here: appLoaded followed by appVisible swaps the splash for the
        // content and marks the web as loaded.
        app.bridge.appLoaded();
        app.bridge.appVisible();
        assertTrue(app.shown(R.id.pull_to_refresh));
        assertFalse(app.shown(R.id.splash));
        assertTrue(app.activity.isWebLoaded());
    }

    @Test
    public void serverApiErrorShowsErrorAndRetryReloads() {
        RunningApp app = RunningApp.launch();
        // Code 503 shows the error screen with the generic oops message.
        app.bridge.apiError("{\"code\": 503, \"body\": \"down\"}");
        assertTrue(app.shown(R.id.loading_error));
        TextView message = app.activity.findViewById(R.id.error_msg);
        assertEquals(app.activity.getString(R.string.error_message_oops), message.getText().toString());

        ((ViewGroup) app.activity.findViewById(R.id.loading_error)).getChildAt(1).performClick();
        assertTrue(app.shown(R.id.splash));
        assertFalse(app.shown(R.id.loading_error));
        assertEquals(1, shadowOf(app.webView).getReloadInvocations());
    }

    @Test
    public void apiErrorCodesAndBadJson() {
        RunningApp app = RunningApp.launch();
        // None of these three calls (code 404, text that is not JSON, code 600) brings up the
        // error screen.
        app.bridge.apiError("{\"code\": 404}");
        app.bridge.apiError("not json");
        app.bridge.apiError("{\"code\": 600}");
        assertFalse(app.shown(R.id.loading_error));

        ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
        // With the connectivity shadow reporting no active network, code -1 brings up the error
        // screen with the network message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.bridge.apiError("{\"code\": -1, \"data\": {}}");
        assertTrue(app.shown(R.id.loading_error));
        TextView message = app.activity.findViewById(R.id.error_msg);
        assertEquals(app.activity.getString(R.string.error_message_network), message.getText().toString());
    }

    @Test
    public void retryOnceLoadedRefreshesTheWebApp() {
        RunningApp app = RunningApp.launch();
        app.bridge.appLoaded();
        // The WebView's own load error (code -2, WebViewClient.ERROR_HOST_LOOKUP) shows the error
        // screen even after appLoaded.
        shadowOf(app.webView).getWebViewClient().onReceivedError(app.webView, -2, "offline", HOME);
        assertTrue(app.shown(R.id.loading_error));
        // The handler is called with a null view and still works. Once the app is loaded, retry
        // asks perchWeb to refresh instead of reloading, and shows the content again.
        app.activity.retryLoadingClicked(null);
        assertEquals("window.perchWeb.refresh();", app.lastJs());
        assertTrue(app.shown(R.id.pull_to_refresh));
        assertFalse(app.shown(R.id.loading_error));
    }

    @Test
    public void backGoesToTheWebAppOnceLoadedElseLeaves() {
        RunningApp app = RunningApp.launch();
        // Before appLoaded, back finishes the activity.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());

        app = RunningApp.launch();
        app.bridge.appLoaded();
        RunningApp.idle();
        // After appLoaded and the idle step, back is passed to perchWeb.back and the activity
        // stays open.
        app.activity.onBackPressed();
        assertEquals("window.perchWeb.back();", app.lastJs());
        assertFalse(app.activity.isFinishing());

        // The shadow is made to report history so that the bridge's goBack has a page to return
        // to. One WebView.goBack follows after the idle step.
        shadowOf(app.webView).setCanGoBack(true);
        app.bridge.goBack();
        RunningApp.idle();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
    }

    @Test
    public void pullToRefreshFollowsTheWebApp() {
        RunningApp app = RunningApp.launch();
        // the content is pulled once shown, and the splash's endless spinners are gone
        app.bridge.appVisible();
        SwipeRefreshLayout refresh = app.activity.findViewById(R.id.pull_to_refresh);
        assertFalse(refresh.isEnabled());
        // setRefreshable drives the SwipeRefreshLayout's enabled state, which is checked after the
        // idle step.
        app.bridge.setRefreshable(true);
        RunningApp.idle();
        assertTrue(refresh.isEnabled());

        // A pull shows the spinner and asks perchWeb to refresh. The spinner stays until the web
        // app reports stateChangeStarted.
        app.activity.onRefresh();
        assertTrue(refresh.isRefreshing());
        assertEquals("window.perchWeb.refresh();", app.lastJs());
        app.bridge.stateChangeStarted();
        RunningApp.idle();
        assertFalse(refresh.isRefreshing());

        app.bridge.setRefreshable(false);
        RunningApp.idle();
        assertFalse(refresh.isEnabled());
    }

    /**
     * Result extras in the shape the GoogleSignIn stub reads back into an account.
     */
    private static Intent signInResult() {
        return new Intent().putExtra("email", "ana@mail.example")
                .putExtra("idToken", "id-token").putExtra("serverAuthCode", "auth-code");
    }

    @Test
    public void googleSignInSendsTheIdTokenToTheWebApp() {
        RunningApp app = RunningApp.launch();
        // Of the two providers tried, only "google-plus" is reported as supported.
        assertTrue(app.bridge.isProviderLoginSupported("google-plus"));
        assertFalse(app.bridge.isProviderLoginSupported("facebook"));
        // With true, the sign-in intent requests an ID token. The stub's options put the server
        // client id under "idToken", so that extra holds google_client_id, and the result's id
        // token goes to perchWeb.providerLogin.
        app.bridge.providerLogin("google-plus", true, null);
        RunningApp.idle();
        Intent signIn = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(app.activity.getString(R.string.google_client_id), signIn.getStringExtra("idToken"));
        shadowOf(app.activity).receiveResult(signIn, Activity.RESULT_OK, signInResult());
        assertEquals("window.perchWeb.providerLogin('google-plus', 'ana@mail.example', 'id-token');", app.lastJs());
    }

    @Test
    public void googleSignInFlowsAndFailures() {
        RunningApp app = RunningApp.launch();
        ShadowActivity activity = shadowOf(app.activity);
        // With false and the scope string "email profile", the space-separated scopes reach the
        // sign-in intent as the list [email, profile]. The server auth code is then sent instead
        // of the ID token.
        app.bridge.providerLogin("google-plus", false, "email profile");
        RunningApp.idle();
        Intent signIn = activity.getNextStartedActivityForResult().intent;
        assertEquals("[email, profile]", signIn.getStringArrayListExtra("scopes").toString());
        activity.receiveResult(signIn, Activity.RESULT_OK, signInResult());
        assertEquals("window.perchWeb.providerLogin('google-plus', 'ana@mail.example', 'auth-code');", app.lastJs());

        // A cancelled result with status 12501 reaches perchWeb.providerLoginError with that code.
        // The rest of that call is not checked.
        activity.receiveResult(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501));
        assertTrue(app.lastJs().startsWith("window.perchWeb.providerLoginError('google-plus', 12501, "));
        // The bridge's own error call escapes control characters for the JavaScript string: CR LF
        // becomes the four characters \r\n, and a null detail becomes the literal null.
        app.bridge.providerLoginError("google-plus", 500, "Server error\r\nTry again", null);
        assertEquals("window.perchWeb.providerLoginError('google-plus', 500, 'Server error\\r\\nTry again', null);", app.lastJs());

        // An unsupported provider is answered at once, without the idle step, with code 501 and
        // "Provider Not Supported" as both message and detail.
        app.bridge.providerLogin("facebook", true, null);
        assertEquals("window.perchWeb.providerLoginError('facebook', 501, 'Provider Not Supported', 'Provider Not Supported');", app.lastJs());
    }

    @Test
    public void providerWindowOpensOverTheAppAndCloses() {
        RunningApp app = RunningApp.launch();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        // The child window goes into webview_frame and hides the main content until it is closed.
        WebView child = openWindow(app, chrome);
        assertSame(app.activity.findViewById(R.id.webview_frame), child.getParent());
        assertFalse(app.shown(R.id.pull_to_refresh));
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertNull(child.getParent());
        assertTrue(app.shown(R.id.pull_to_refresh));

        child = openWindow(app, chrome);
        // With a child window open, back closes that window instead of finishing the activity.
        app.activity.onBackPressed();
        assertNull(child.getParent());
        assertFalse(app.activity.isFinishing());
    }

    /**
     * Mimics window.open. The message carries a WebViewTransport, and onCreateWindow must return
     * true and set the child WebView on the transport, which is then returned. The arguments
     * passed are isDialog false and isUserGesture true.
     */
    private static WebView openWindow(RunningApp app, WebChromeClient chrome) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = app.webView.new WebViewTransport();
        message.obj = transport;
        assertTrue(chrome.onCreateWindow(app.webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void fileInputPicksAnImage() {
        RunningApp app = RunningApp.launch();
        assertTrue(app.bridge.isImagePickerSupported());
        List<Uri[]> picked = new ArrayList<>();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        // Null chooser params are accepted. The chooser asks for any image through
        // ACTION_GET_CONTENT.
        chrome.onShowFileChooser(app.webView, picked::add, null);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri image = Uri.parse("content://media/images/1");
        // An OK result with data hands the callback a one-element array holding that Uri.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked.get(0));

        chrome.onShowFileChooser(app.webView, picked::add, null);
        // A cancelled result with no intent hands the callback null, not an empty array. The
        // earlier picker intent is reused only to address the result.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    @Test
    public void geolocationPromptAsksForThePermission() {
        RunningApp app = RunningApp.launch();
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        // Without the permission, the prompt is not answered at once; it waits for the permission
        // result.
        chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Denial answers the prompt with allow false.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);

        // Once the permission is held, the next prompt is answered true at once, with no request
        // step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void shareSheetOffersTheLocation() {
        RunningApp app = RunningApp.launch();
        // The location becomes EXTRA_TEXT of a share intent wrapped in a chooser, started as a
        // plain activity rather than for a result.
        app.bridge.showShareSheet("https://www.app.example/p/1");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.app.example/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smallBridgeCalls() {
        RunningApp app = RunningApp.launch();
        app.bridge.toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // clearHistory is checked after the idle step, like the other bridge calls that act on the
        // WebView.
        app.bridge.clearHistory();
        RunningApp.idle();
        assertTrue(shadowOf(app.webView).wasClearHistoryCalled());
        // The same 3059 that ends the user agent in launcherStartsTheWebAppBehindTheSplash.
        assertEquals(3059, app.bridge.getVersionCode());
    }
}

/*
 * Hosts the Perch web app in a WebView inside a pull-to-refresh layout, with splash and error
 * screens layered in the same frame. onCreate wires the views, configures the WebView and its
 * perchApp bridge, shows the splash and loads the start URL. The page then reports progress
 * through PerchAppWebInterface (markAppLoaded, revealApp, showError). The webLoaded flag decides
 * whether later navigation, back presses and retries go through the page's JavaScript or through
 * the WebView itself. Deep links arrive as ACTION_VIEW intents whose app-scheme URIs are mapped
 * back to web URLs, and provider sign-in popups open in a separate child WebView.
 */
package com.norteno.perch.webclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnedex.listenerswiperefreshlayout.ListenerSwipeRefreshLayout;
import com.norteno.perch.PerchApplication;
import com.norteno.perch.R;
import com.norteno.perch.animation.InvertedInterpolator;
import com.norteno.perch.auth.GoogleAuthHelper;
import com.norteno.perch.notifications.NotificationHelper;
import com.norteno.perch.util.DeviceUtils;
import com.norteno.perch.util.Logger;
import com.norteno.perch.util.SocialProvider;

public class WebActivity extends Activity
        implements ListenerSwipeRefreshLayout.PullRefreshListener {

    private static final String TAG = WebActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Child WebView for a provider sign-in popup; it is non-null exactly while that popup is on
     * screen, which onBackPressed and hasProviderLoginView rely on.
     */
    private WebView providerLoginView = null;
    private ChromeClient chromeClient = null;
    private ViewGroup frameLayout;
    private View splashView;
    private View errorView;
    private TextView errorMessage;
    private ListenerSwipeRefreshLayout swipeRefresh;
    private PerchAppWebInterface webInterface;
    private GoogleAuthHelper loginManager;
    private String url;
    /**
     * Set once the page reports its library loaded and reset by showSplash; until then navigation
     * and back presses use the WebView directly.
     */
    private boolean webLoaded = false;
    /**
     * Keeps revealApp from replaying its fade when the page signals visibility more than once.
     */
    private boolean splashHidden = false;

    private static Uri toAppSchemeUri(Uri webUri) {
        // convert a web uri to the app specific uri
        String scheme = PerchApplication.isDebug() ? "perchapp://" : "perchapps://";
        String appScheme = webUri.toString().replaceFirst("https?://", scheme);
        return Uri.parse(appScheme);
    }

    private static Uri toWebUri(Uri appSchemeUri) {
        // convert an app specific uri to a web uri
        String scheme = PerchApplication.isDebug() ? "http://" : "https://";
        String webUri = appSchemeUri.toString().replaceFirst("perchapps?://", scheme);
        String path = appSchemeUri.getPath();
        // Thread paths use /inbox/thread/ in app links but /inbox/s/ on the web; for example
        // /inbox/thread/42 loads as /inbox/s/42.
        if (path.startsWith("/inbox/thread/")) {
            webUri = webUri.replaceFirst("/inbox/thread/", "/inbox/s/");
        }
        return Uri.parse(webUri);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        // Remote WebView debugging is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webInterface = new PerchAppWebInterface(this, webView);
        webView.setWebViewClient(new PerchWebViewClient(this, webView));
        chromeClient = new ChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
        // Exposes the bridge to page scripts as window.perchApp; calls toward the page target
        // window.perchWeb instead.
        webView.addJavascriptInterface(webInterface, "perchApp");

        WebSettings settings = webView.getSettings();
        // Appends the app token, the number 3059 and the app label to the stock user agent, giving
        // for example "<stock> PerchAndroid/3059 (<label>)".
        String userAgentString = String.format(
                "%s %s/%s (%s)",
                settings.getUserAgentString(),
                "PerchAndroid",
                3059,
                getString(getApplicationInfo().labelRes));
        settings.setUserAgentString(userAgentString);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setGeolocationEnabled(true);
        // Geolocation permissions granted to origins are stored under the app cache directory.
        settings.setGeolocationDatabasePath(getCacheDir().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings.setOffscreenPreRaster(true);
        }
        // A fixed 100% text size and disabled zoom keep the page layout independent of the system
        // font scale and pinch gestures.
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, third-party cookies have to be enabled per WebView; older versions
            // rely on setAcceptCookie alone.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void openChildWindow(Message resultMsg) {
        Log.d(TAG, "onOpenWindow!");
        // Closing any previous popup first means only one child WebView exists at a time.
        closeProviderLogin();

        providerLoginView = ProviderLoginViewFactory.create(this, frameLayout);
        // The cast requires the message to carry a WebViewTransport; sending the message hands the
        // new view back to the WebView that asked for the window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(providerLoginView);
        resultMsg.sendToTarget();
    }

    public void closeProviderLogin() {
        if (providerLoginView != null) {
            Logger.debug(TAG, "close provider login!");
            // The main content is made visible again before the popup is removed and destroyed,
            // and nulling the field marks the popup as closed for onBackPressed.
            swipeRefresh.setVisibility(View.VISIBLE);
            frameLayout.removeView(providerLoginView);
            providerLoginView.destroy();
            providerLoginView = null;
        }
    }

    private void showSplash() {
        Logger.debug(TAG, "start loading %s", url);
        // Resetting both flags means the page's next appLoaded and appVisible signals repeat the
        // loaded and reveal steps.
        webLoaded = false;
        splashHidden = false;
        errorView.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        // Parts start 25 ms apart; the rotation argument chooses no spin (0), plain spin (1) or
        // spin through an InvertedInterpolator (-1).
        animateSplashView(R.id.splash_image, 300, 0);
        animateSplashView(R.id.splash_ring1, 325, 1);
        animateSplashView(R.id.splash_ring2, 350, -1);
        animateSplashView(R.id.splash_ring3, 375, 1);
    }

    private void animateSplashView(int id, int startOffset, int rotation) {
        View view = splashView.findViewById(id);
        AnimationSet animationSet = new AnimationSet(false);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_in);
        animationSet.addAnimation(animation);
        if (rotation != 0) {
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.splash_rotate);
            if (rotation < 0) {
                rotate.setInterpolator(new InvertedInterpolator(rotate.getInterpolator()));
            }
            animationSet.addAnimation(rotate);
        }
        animationSet.setStartOffset(startOffset);
        view.startAnimation(animationSet);
    }

    private void hideSplashView(int id) {
        View view = splashView.findViewById(id);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_out);
        view.startAnimation(animation);
    }

    protected void handleIntent(Intent intent) {
        // Starts from the default app URL, so an intent without usable data still loads the home
        // page.
        url = getString(R.string.perchapp_url);

        if (intent != null) {
            String intentAction = intent.getAction();
            Uri uri = intent.getData();
            // Only ACTION_VIEW data whose web form is a Perch URL replaces the default; any other
            // link is ignored.
            if (Intent.ACTION_VIEW.equals(intentAction) && uri != null
                    && PerchApplication.isPerchUrl(toWebUri(uri))) {
                url = uri.toString();
            }
        }

        // Converts whichever URL was chosen into web form, including the inbox thread path
        // rewrite.
        url = toWebUri(Uri.parse(url)).toString();

        // Once the page app is running, navigation goes through its JavaScript router so the app
        // is not reloaded; before that, the WebView loads the URL directly.
        if (webLoaded) {
            webInterface.setLocation(url);
        } else {
            webView.loadUrl(url);
        }
    }

    // pull to refresh triggered
    @Override
    public void onRefresh() {
        // The spinner stays on until the page calls stateChangeStarted, which clears it.
        swipeRefresh.setRefreshing(true);
        webInterface.refresh();
    }

    public void goBackOrMinimize() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            // With no WebView history, the task is sent to the background instead of the activity
            // being finished.
            this.moveTaskToBack(true);
        }
    }

    public boolean hasProviderLoginView() {
        return providerLoginView != null;
    }

    public void hideRefreshIndicator() {
        swipeRefresh.setRefreshing(false);
    }

    public void hideRefreshView() {
        swipeRefresh.setVisibility(View.GONE);
    }

    public boolean isWebLoaded() {
        return webLoaded;
    }

    public void markAppLoaded() {
        webLoaded = true;
    }

    public void onLoggedIn() {
        LoginStateNotifier.setLoggedIn(this, true);
    }

    public void onLoggedOut() {
        loginManager.signOut();
        LoginStateNotifier.setLoggedIn(this, false);
    }

    public void onStateChangeFinished() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the sign-in helper and, when one exists, to the chrome client.
        loginManager.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sign-in popup first, then goes to the page app once it has loaded,
        // and falls back to the default behaviour only before the page loads.
        if (providerLoginView != null) {
            closeProviderLogin();
        } else if (webLoaded) {
            webInterface.back();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_perch_app);
        frameLayout = findViewById(R.id.webview_frame);
        splashView = frameLayout.findViewById(R.id.splash);
        errorView = frameLayout.findViewById(R.id.loading_error);
        errorMessage = errorView.findViewById(R.id.error_msg);
        swipeRefresh = frameLayout.findViewById(R.id.pull_to_refresh);
        // Pull-to-refresh stays off until the page enables it through setRefreshable.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(this);
        webView = swipeRefresh.findViewById(R.id.webview);
        // Must run after webView is found and before the first load, so the bridge and settings
        // are in place when the page starts.
        configureWebView();
        loginManager = new GoogleAuthHelper(this);
        NotificationHelper.createNotificationChannels(this);

        // showSplash runs before handleIntent, so webLoaded is false and the first URL goes to
        // loadUrl.
        showSplash();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one; onResume undoes both calls in reverse order.
        webView.pauseTimers();
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.info(TAG, "mWebView is hardware accelerated? %s", webView.isHardwareAccelerated());
    }

    @Override
    public void onPullMoved() {
    }

    @Override
    public void onPullReleased() {
    }

    @Override
    public void onRefreshCancelled() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (chromeClient != null) {
            chromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        // Forces a redraw of the WebView after resuming.
        webView.invalidate();
    }

    public void onProviderLoginError(String provider, int httpStatus, String message, String body) {
        webInterface.providerLoginError(provider, httpStatus, message, body);
    }

    public void onProviderLogin(String provider, String msg, String error) {
        webInterface.providerLogin(provider, msg, error);
    }

    public void onProviderLoginResult(String provider, boolean success, String message) {
        loginManager.signIn(provider, success, message);
    }

    public boolean isProviderSupported(String provider) {
        // Only the Google Plus identifier counts as supported; any other provider string returns
        // false.
        return SocialProvider.GOOGLE_PLUS.getIdentifier().equals(provider);
    }

    public void revealApp() {
        // Runs once per load: the splash fades out and is hidden while the refresh layout holding
        // the WebView fades in.
        if (!splashHidden) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            splashView.startAnimation(animation);
            splashView.setVisibility(View.GONE);
            hideSplashView(R.id.splash_image);
            hideSplashView(R.id.splash_ring1);
            hideSplashView(R.id.splash_ring2);
            hideSplashView(R.id.splash_ring3);
            animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            swipeRefresh.startAnimation(animation);
            swipeRefresh.setVisibility(View.VISIBLE);
            splashHidden = true;
        }
    }

    public void retryLoadingClicked(View view) {
        // Before the page app has loaded, the whole load restarts behind the splash; afterwards
        // the page is only asked to refresh its state, and the error screen is swapped back for
        // the content.
        if (!webLoaded) {
            Logger.debug(TAG, "retry to load %s", url);
            showSplash();
            webView.loadUrl(url);
            webView.reload();
        } else {
            Logger.debug(TAG, "refresh state");
            webInterface.refresh();
            swipeRefresh.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            splashView.setVisibility(View.GONE);
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    public void showError() {
        Logger.debug(TAG, "http error %s loading %s", webLoaded, url);
        // Loading is stopped only before the page app has loaded, so errors reported by a running
        // app leave the page in place behind the error screen.
        if (!webLoaded) {
            webView.stopLoading();
        }
        // The message depends on connectivity: a generic error when connected, a network message
        // when offline.
        if (DeviceUtils.isConnected(this)) {
            errorMessage.setText(R.string.error_message_oops);
        } else {
            errorMessage.setText(R.string.error_message_network);
        }
        errorView.setVisibility(View.VISIBLE);
        swipeRefresh.setVisibility(View.GONE);
        splashView.setVisibility(View.GONE);
    }

    public static Intent createViewIntent(Context context, Uri uri) {
        Intent intent;
        // A Perch URL is switched to the app scheme only when some activity can handle that URI;
        // otherwise the web URI is kept and the VIEW intent resolves as usual.
        if (uri != null) {
            boolean perchApps = PerchApplication.isPerchUrl(uri);
            if (perchApps) {
                // Open In App URIs
                Uri appSchemeUri = toAppSchemeUri(uri);
                boolean perchAppsHandler = DeviceUtils.canHandleUri(context, appSchemeUri);
                if (perchAppsHandler) {
                    uri = appSchemeUri;
                }
            }
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            // Without a URI, the intent targets this activity explicitly, which then loads the
            // default URL.
            intent = new Intent(context, WebActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running WebActivity at the top of the task and
        // delivers the intent to onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}

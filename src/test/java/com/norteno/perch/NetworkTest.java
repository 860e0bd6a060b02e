/*
 * Robolectric tests of the paths by which the app reaches the site's server. A local MockWebServer
 * is set as the HTTP proxy, so every plain-http request the app makes reaches it and is recorded
 * whatever its host. Each test queues canned responses and drives the app the way a user or the
 * push service would, through link intents, the JavaScript bridge, push intents and WebViewClient
 * calls. It then checks the requests the server saw, the intents started, the notifications posted
 * and the cookies sent.
 */
package com.norteno.perch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.norteno.perch.gcm.PushReceiver;
import com.norteno.perch.linking.LinkActivity;
import com.norteno.perch.linking.LinkService;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.util.InstallationId;
import com.norteno.perch.webclient.LoginStateNotifier;
import com.norteno.perch.webclient.WebActivity;
import com.norteno.perch.webclient.WebSessionCookies;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The parts of the app that reach the site's server: a MockWebServer on this machine serves
 * the site's plain-http URLs as their proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer site = new MockWebServer();

    @Before
    public void serveTheSite() throws IOException {
        // The server is started first so that its host and port exist before the proxy properties
        // point at them.
        site.start();
        // Java's default ProxySelector reads http.proxyHost and http.proxyPort. The properties are
        // set per test because the server takes a new port on each start.
        System.setProperty("http.proxyHost", site.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
    }

    @After
    public void stopTheSite() throws IOException {
        // The properties are cleared so that no later code sends requests to a server that is shut
        // down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        site.shutdown();
    }

    /** Opens a link as the phone does: LinkActivity, then LinkService; returns what it starts. */
    private static Intent openLink(String url) throws InterruptedException {
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create();
        // Robolectric only records started services, so the service intent LinkActivity started is
        // taken here and run by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(LinkService.class, service).create().startCommand(0, 1);
        // The activity may be started after startCommand returns, so it is polled for.
        return RunningApp.awaitStartedActivity();
    }

    private static void startPush(Intent intent) {
        // startCommand(0, 1) runs the service's onStartCommand with no flags and start id 1.
        Robolectric.buildService(PushReceiver.class, intent).create().startCommand(0, 1);
    }

    private RecordedRequest loadPage(String url) throws Exception {
        WebResourceResponse page = PerchClient.getInstance().loadPage(url);
        // The body is closed so that the exchange completes. takeRequest then returns the recorded
        // request, or null after 5 seconds if none arrived.
        page.getData().close();
        return site.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void siteLinkOpensInTheApp() throws Exception {
        Intent opened = openLink("https://www.app.example/inbox");
        // An app URL comes back in the perchapps scheme, and WebActivity loads it as https.
        assertEquals(Uri.parse("perchapps://www.app.example/inbox"), opened.getData());
        RunningApp running = new RunningApp(opened);
        assertEquals("https://www.app.example/inbox", shadowOf(running.webView).getLastLoadedUrl());
    }

    @Test
    public void emailLinkOpensItsRedirect() throws Exception {
        // The email link answers with a redirect, and its Location, not the email URL, is what
        // opens in the app.
        site.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://www.app.example/inbox/s/7"));
        Intent opened = openLink("http://email.mailhost.example/c/1");
        assertEquals(Uri.parse("perchapps://www.app.example/inbox/s/7"), opened.getData());
        // The request line holds the full URL because the request went through the proxy.
        assertEquals("GET http://email.mailhost.example/c/1 HTTP/1.1", site.takeRequest().getRequestLine());
    }

    @Test
    public void emailLinkWithoutRedirectOpensHome() throws Exception {
        site.enqueue(new MockResponse().setResponseCode(302));
        site.enqueue(new MockResponse().setBody("no redirect"));
        // Three failing cases in turn all open the home screen. With i=0 the server gives a 302
        // with no Location, with i=1 a plain 200, and with i=2 it is already shut down.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                site.shutdown();
            }
            Intent opened = openLink("http://email.mailhost.example/c/" + i);
            assertNull(opened.getData());
            assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void loginStateDrivesPushAndSession() throws Exception {
        RunningApp running = RunningApp.launch();
        // loggedIn is the page's bridge call. idle runs whatever it posted to the main looper
        // before the flag is read.
        running.bridge.loggedIn();
        RunningApp.idle();
        assertTrue(LoginStateNotifier.isLoggedIn());
        site.enqueue(new MockResponse().setBody("{}"));
        startPush(new Intent().putExtra("token", "token-1"));
        // A token that arrives while logged in is sent to the server as a POST.
        assertEquals("POST", site.takeRequest(5, TimeUnit.SECONDS).getMethod());

        // This response is queued for the loadPage call below, which checks that no Cookie header
        // is sent after logout.
        site.enqueue(new MockResponse().setBody("page"));
        // Session cookies are set first so that the logout has a session to clear.
        WebSessionCookies.setCookies("r1", "s1");
        running.bridge.loggedOut();
        RunningApp.idle();
        assertFalse(LoginStateNotifier.isLoggedIn());
        // Logging out removes the stored push registration id.
        assertFalse(app.getSharedPreferences("com.norteno.perch.com.closely.perch.gcm.prefs", 0).contains("registration_id"));
        assertNull(loadPage("http://www.app.example/inbox").getHeader("Cookie"));
    }

    @Test
    public void newTokenRegistersTheDeviceWhileLoggedIn() throws Exception {
        LoginStateNotifier.setLoggedIn(app, true);
        site.enqueue(new MockResponse().setBody("{}"));
        startPush(new Intent().putExtra("token", "token-2"));
        RecordedRequest request = site.takeRequest(5, TimeUnit.SECONDS);
        // The device id sent is this installation's id, which is created on first use.
        String installId = InstallationId.getOrCreateInstallId(PerchClient.getInstance().getContext());
        // The token and the install id travel as query parameters, and the request is marked as
        // XMLHttpRequest.
        assertEquals("POST http://www.app.example/dir/v2.1/device/save?registrationId=token-2&deviceId="
                + installId + "&platform=ANDROID HTTP/1.1", request.getRequestLine());
        assertEquals("XMLHttpRequest", request.getHeader("X-Requested-With"));
    }

    @Test
    public void tokenServerErrorIsLoggedAndLoggedOutTokenIgnored() throws Exception {
        LoginStateNotifier.setLoggedIn(app, true);
        site.enqueue(new MockResponse().setResponseCode(500));
        startPush(new Intent().putExtra("token", "token-3"));
        assertTrue(ShadowLog.getLogsForTag("PushRegistration").stream().anyMatch(log -> log.msg.startsWith("Failed to register device")));

        LoginStateNotifier.setLoggedIn(app, false);
        startPush(new Intent().putExtra("token", "token-4"));
        // The server sees one request in all: the 500 is only logged and not retried, and a token
        // received while logged out sends nothing.
        assertEquals(1, site.getRequestCount());
    }

    /**
     * Builds a push payload with a sender, title, text and target URI. Tests vary only the
     * environment extra.
     */
    private static Intent push(String environment) {
        return new Intent().putExtra("from", "sender-1").putExtra("title", "New reply")
                .putExtra("message", "Ana answered").putExtra("uri", "https://www.app.example/inbox/s/7")
                .putExtra("environment", environment);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensItsUri() {
        LoginStateNotifier.setLoggedIn(app, true);
        startPush(push(null));
        // Pushes are posted under id 0, so each new one replaces the last.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("PERCH", notification.getChannelId());
        assertEquals("New reply", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana answered", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("perchapps://www.app.example/inbox/s/7"), tap.getData());
        assertEquals("Ana answered", tap.getStringExtra("message"));
        // A second push with another message replaces the notification, and its tap intent carries
        // the new text rather than the first one.
        startPush(push(null).putExtra("message", "Ben answered"));
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Ben answered", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void pushForAnotherEnvironmentOrLoggedOutShowsNothing() {
        LoginStateNotifier.setLoggedIn(app, true);
        // A payload for the "qa" environment is dropped even while logged in, and a logged-out
        // user gets no notification at all.
        startPush(push("qa"));
        LoginStateNotifier.setLoggedIn(app, false);
        startPush(push(null));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void oldSessionIsHandedToTheWebAppOnce() throws Exception {
        // These preferences hold the old app's data: a username and its two session cookies.
        // onCreate is run again so the app picks them up.
        app.getSharedPreferences("com.norteno.perch.prefs", 0).edit().putString("username", "ana").commit();
        app.getSharedPreferences("com.norteno.perch.client.PerchCookieStore", 0).edit()
                .putString("mojo_remember_me", "r1").putString("JSESSIONID", "s1").commit();
        ((PerchApplication) app).onCreate();
        RunningApp running = RunningApp.launch();
        assertEquals("ana", running.bridge.getLoggedInUser());
        String webCookies = CookieManager.getInstance().getCookie("http://www.app.example/");
        // The old cookies reach the WebView's cookie jar for the site.
        assertTrue(webCookies, webCookies.contains("mojo_remember_me=r1") && webCookies.contains("JSESSIONID=s1"));
        site.enqueue(new MockResponse().setBody("page"));
        // PerchClient sends both old cookies to the site, session id first.
        assertEquals("JSESSIONID=s1; mojo_remember_me=r1", loadPage("http://www.app.example/inbox").getHeader("Cookie"));
        // A second read returns null, so the old user is handed to the page only once.
        assertNull(running.bridge.getLoggedInUser());
    }

    private static WebResourceRequest request(String method, String url) {
        // A minimal main-frame request with no headers, which is all shouldInterceptRequest reads
        // here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void appPagesLoadThroughPerchClientOtherUrlsOpenOutside() throws Exception {
        RunningApp running = RunningApp.launch();
        WebViewClient client = shadowOf(running.webView).getWebViewClient();
        site.enqueue(new MockResponse().setBody("<p>inbox</p>").setHeader("Content-Type", "text/html; charset=utf-8"));
        // An app URL is left to the WebView. The WebView then asks shouldInterceptRequest, and
        // PerchClient serves the page.
        assertFalse(client.shouldOverrideUrlLoading(running.webView, "http://www.app.example/inbox"));
        WebResourceResponse page = client.shouldInterceptRequest(running.webView, request("GET", "http://www.app.example/inbox"));
        // The charset is split off the Content-Type, and only the MIME type is compared.
        assertEquals("text/html", page.getMimeType());
        // With \A as delimiter, Scanner reads the whole stream as one token.
        assertEquals("<p>inbox</p>", new Scanner(page.getData()).useDelimiter("\\A").next());

        assertTrue(client.shouldOverrideUrlLoading(running.webView, "https://elsewhere.example/a"));
        // Other URLs are started from the activity as view intents.
        assertEquals(Uri.parse("https://elsewhere.example/a"), shadowOf(running.activity).getNextStartedActivity().getData());
    }

    @Test
    public void failedOrOtherRequestsAreLeftToTheWebView() {
        WebViewClient client = shadowOf(RunningApp.launch().webView).getWebViewClient();
        site.enqueue(new MockResponse().setResponseCode(404));
        // The 404 page is not returned, so the WebView loads the URL itself.
        assertNull(client.shouldInterceptRequest(null, request("GET", "http://www.app.example/missing")));
        assertNull(client.shouldInterceptRequest(null, request("POST", "http://www.app.example/form")));
        assertNull(client.shouldInterceptRequest(null, request("GET", "http://elsewhere.example/")));
        // POST requests and URLs outside the app never go to PerchClient, so the server sees only
        // the one GET.
        assertEquals(1, site.getRequestCount());
    }
}

/*
 * Routes WebView navigation by PerchApplication.isPerchUrl. App URLs stay in the WebView, and
 * every other URL becomes a view intent started outside it. GET requests for app pages over http
 * or https are fetched by PerchClient. Any failure there, and every other request, falls back to
 * the WebView's own loading. A load error makes the activity show its error screen.
 */
package com.norteno.perch.webclient;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.network.PerchClient;
import com.norteno.perch.util.Logger;

import java.io.IOException;

/**
 * Keeps the app's own pages in the WebView, loading them through PerchClient, and opens any
 * other URL outside the app
 */
public class PerchWebViewClient extends WebViewClient {
    private static final String TAG = "PerchWebViewClient";
    private final WebActivity activity;

    public PerchWebViewClient(WebActivity activity, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (PerchApplication.isPerchUrl(uri)) {
            // False lets the WebView load the app URL itself.
            return false;
        }
        try {
            // For a URL outside the app, createViewIntent keeps the URI as it is, so the system
            // picks the app that opens it.
            activity.startActivity(WebActivity.createViewIntent(activity, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app opens %s", e, url);
        }
        // True is returned even when no app could open the URL, so the WebView never loads it.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // The scheme check keeps data: URLs out of PerchClient, since isPerchUrl accepts those
        // too.
        if ("GET".equals(request.getMethod()) && PerchApplication.isPerchUrl(uri)
                && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            try {
                return PerchClient.getInstance().loadPage(uri.toString());
            } catch (IOException e) {
                // the WebView loads it itself
                Logger.error(TAG, "Failed to load %s", e, uri);
            }
        }
        // Null tells the WebView to fetch the resource normally.
        return null;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // called for the main frame only
        activity.showError();
    }
}

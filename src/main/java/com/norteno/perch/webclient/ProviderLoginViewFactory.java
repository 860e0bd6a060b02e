/*
 * Builds a full-size WebView with JavaScript enabled for a login provider's pages, adds it to the
 * given layout, hides the refresh view and returns the new view to the caller.
 */
package com.norteno.perch.webclient;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Creates the window that a login provider's pages open in, over the app
 */
public class ProviderLoginViewFactory {

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView create(WebActivity activity, ViewGroup frameLayout) {
        WebView view = new WebView(activity);
        view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient lets the provider's links load inside this view rather than being
        // routed by PerchWebViewClient.
        view.setWebViewClient(new WebViewClient());
        // its window.close() reaches ChromeClient.onCloseWindow
        view.setWebChromeClient(new ChromeClient(activity, view));
        frameLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.hideRefreshView();
        return view;
    }
}

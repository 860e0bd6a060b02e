/*
 * Copies a remember-me token and a session id carried over from the old app into the WebView's
 * CookieManager for PerchClient's base URL and into PerchClient itself. As a result, the page and
 * the native requests send the same session.
 */
package com.norteno.perch.webclient;

import android.webkit.CookieManager;

import com.norteno.perch.network.PerchClient;

import java.net.HttpCookie;

/**
 * Puts the old app's session cookies into the WebView and the HTTP client
 */
public class WebSessionCookies {

    public static void setCookies(String rememberMe, String jsessionId) {
        HttpCookie rememberMeCookie = createCookie("mojo_remember_me", rememberMe);
        HttpCookie sessionCookie = createCookie("JSESSIONID", jsessionId);
        String url = PerchClient.getInstance().getBaseUrl().toString();
        CookieManager cookieManager = CookieManager.getInstance();
        // setCookie takes one cookie string per call, so the two cookies are set separately.
        cookieManager.setCookie(url, rememberMeCookie.toString());
        cookieManager.setCookie(url, sessionCookie.toString());
        PerchClient.syncCookies(sessionCookie, rememberMeCookie);
    }

    private static HttpCookie createCookie(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        // version 0 prints as "name=value", the form that the WebView and PerchClient parse
        cookie.setVersion(0);
        return cookie;
    }
}

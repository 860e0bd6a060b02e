/*
 * Holds cookies in memory, keyed by URL, and gives each request the list stored under the longest
 * key that is a string prefix of the request URL. Cookies enter only through addCookie.
 */
package com.norteno.perch.network;

import com.norteno.perch.util.Logger;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CookieStore implements CookieJar {
    private static final String TAG = "CookieStore";
    /**
     * Keys are compared by their string form when matching. Each key has one list, created on
     * first use.
     */
    Map<HttpUrl, List<Cookie>> cookies = new HashMap<>(2);

    /**
     * Creates and registers an empty list when the URL has none, so clearing or adding for a new
     * URL never meets a null.
     */
    private synchronized List<Cookie> getOrCreateCookies(HttpUrl url){
        List<Cookie> list = cookies.get(url);
        if (list == null) {
            list = new ArrayList<>(2);
            cookies.put(url, list);
        }
        Logger.debug(TAG, "createCookies(%s) = %s", url.toString(), list);
        return list;
    }

    // Returns the cookies stored under the longest URL prefix of the given URL
    private synchronized List<Cookie> getMatchingCookies(HttpUrl url) {
        HttpUrl bestMatch = null;
        for (Map.Entry<HttpUrl, List<Cookie>> entry:  cookies.entrySet()) {
            if (url.toString().startsWith(entry.getKey().toString())) {
                if (bestMatch == null || bestMatch.toString().length() < entry.getKey().toString().length()) {
                    bestMatch = entry.getKey();
                }
            }
        }
        // On a match this returns the stored list itself, not a copy.
        return bestMatch != null? cookies.get(bestMatch) : Collections.<Cookie>emptyList();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Logger.debug(TAG, "loadForRequest(%s) = %s", url.toString(), getMatchingCookies(url));
        return getMatchingCookies(url);
    }

    public synchronized void clearCookies(HttpUrl url) {
        // Clears in place, so the key stays and later lookups find an empty list.
        getOrCreateCookies(url).clear();
    }

    public void addCookie(HttpUrl url, Cookie cookie) {
        Logger.debug(TAG, "addCookie(%s, %s)", url.toString(), cookie);
        getOrCreateCookies(url).add(cookie);
    }
}

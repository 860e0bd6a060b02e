package com.norteno.perch.network;

import f.l;
import f.m;
import f.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CookieStore implements m {
    private static final String TAG = "c";
    /**
     * The map is keyed by URL. Lookups compare string prefixes of the URL, not cookie domains.
     */
    Map<s, List<l>> cookies = new HashMap<>(2);

    /**
     * This creates an empty list on first use, so clearCookies on an unknown URL leaves an empty
     * entry behind.
     */
    private synchronized List<l> getOrCreateCookies(s url){
        List<l> list = cookies.get(url);
        if (list == null) {
            list = new ArrayList<>(2);
            cookies.put(url, list);
        }
        com.norteno.perch.util.Logger.debug(TAG, "createCookies(%s) = %s", url.toString(), list);
        return list;
    }

    // Returns the cookies stored under the longest URL prefix of the given URL
    private synchronized List<l> getMatchingCookies(s url) {
        s best_match = null;
        for (Map.Entry<s, List<l>> entry:  cookies.entrySet()) {
            if (url.toString().startsWith(entry.getKey().toString())) {
                if (best_match == null || best_match.toString().length() < entry.getKey().toString().length()) {
                    best_match = entry.getKey();
                }
            }
        }
        return best_match != null? cookies.get(best_match) : Collections.<l>emptyList();
    }

    @Override
    public void a(s url, List<l> cookies) {
    }

    @Override
    public List<l> a(s url) {
        com.norteno.perch.util.Logger.debug(TAG, "loadForRequest(%s) = %s", url.toString(), getMatchingCookies(url));
        return getMatchingCookies(url);
    }

    public synchronized void clearCookies(s url) {
        getOrCreateCookies(url).clear();
    }

    /**
     * The cookie is appended without replacing one of the same name, so repeated calls keep
     * duplicates.
     */
    public void addCookie(s url, l cookie) {
        com.norteno.perch.util.Logger.debug(TAG, "addCookie(%s, %s)", url.toString(), cookie);
        getOrCreateCookies(url).add(cookie);
    }
}

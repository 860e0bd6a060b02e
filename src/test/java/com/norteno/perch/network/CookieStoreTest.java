/*
 * Checks that CookieStore gives a request the cookies stored for its longest matching URL prefix,
 * gives none for other hosts, and gives none once that prefix is cleared.
 */
package com.norteno.perch.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {

    @Test
    public void requestsGetTheCookiesOfTheLongestStoredPrefix() {
        CookieStore store = new CookieStore();
        HttpUrl site = HttpUrl.get("https://www.app.example/");
        HttpUrl inbox = HttpUrl.get("https://www.app.example/inbox/");
        store.addCookie(site, Cookie.parse(site, "JSESSIONID=s1"));
        store.addCookie(inbox, Cookie.parse(inbox, "folder=inbox"));
        // This path matches both /inbox/ and /, and the longer prefix's cookie comes first.
        assertEquals("folder", store.loadForRequest(HttpUrl.get("https://www.app.example/inbox/s/7")).get(0).name());
        // This path matches only /, so the site-wide session cookie is returned.
        assertEquals("JSESSIONID", store.loadForRequest(HttpUrl.get("https://www.app.example/profile")).get(0).name());
        assertTrue(store.loadForRequest(HttpUrl.get("https://elsewhere.example/")).isEmpty());
        store.clearCookies(inbox);
        // The result is empty after clearing, rather than falling back to the site-wide
        // JSESSIONID.
        assertTrue(store.loadForRequest(HttpUrl.get("https://www.app.example/inbox/s/7")).isEmpty());
    }
}

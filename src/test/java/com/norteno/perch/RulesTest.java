/*
 * Robolectric tests of app rules that need no server. They cover which URLs belong to the app or
 * are email links, how view intents are built, which log levels are written and how long tags are
 * cut, and what the pull-to-refresh layout reports for pulls of different lengths.
 */
package com.norteno.perch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnedex.listenerswiperefreshlayout.ListenerSwipeRefreshLayout;
import com.norteno.perch.util.Logger;
import com.norteno.perch.webclient.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void appAndEmailUrls() {
        // Only the exact www host counts. A bare domain, a longer host that merely starts with it,
        // another host and null do not count, while data: URLs do.
        assertTrue(PerchApplication.isPerchUrl(Uri.parse("https://www.app.example/inbox")));
        assertTrue(PerchApplication.isPerchUrl(Uri.parse("data:text/html,inbox")));
        assertFalse(PerchApplication.isPerchUrl(Uri.parse("https://app.example/inbox")));
        assertFalse(PerchApplication.isPerchUrl(Uri.parse("https://www.app.example.elsewhere.example/")));
        assertFalse(PerchApplication.isPerchUrl(Uri.parse("http://dev.devhost.example/")));
        assertFalse(PerchApplication.isPerchUrl(null));
        assertTrue(PerchApplication.isEmailUrl(Uri.parse("https://email.mailhost.example/c/1")));
        // Email links match only the exact host, so a subdomain of it is not one.
        assertFalse(PerchApplication.isEmailUrl(Uri.parse("https://links.email.mailhost.example/c/1")));
    }

    @Test
    public void viewIntentsKeepAppUrlsInTheApp() {
        Intent site = WebActivity.createViewIntent(app, Uri.parse("https://www.app.example/inbox"));
        assertEquals(Uri.parse("perchapps://www.app.example/inbox"), site.getData());
        // SINGLE_TOP lets an already open WebActivity take the link instead of a new copy being
        // stacked on top.
        assertTrue((site.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Intent other = WebActivity.createViewIntent(app, Uri.parse("https://elsewhere.example/inbox"));
        assertEquals(Uri.parse("https://elsewhere.example/inbox"), other.getData());
        // No URI gives the plain home intent for WebActivity.
        Intent home = WebActivity.createViewIntent(app, null);
        assertNull(home.getData());
        assertEquals(WebActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void productionLogsWarningsAndErrorsOnly() {
        // Debug output is dropped, and an error adds the exception's stack trace after the
        // formatted message.
        Logger.debug("RulesTest", "debug %s", 1);
        Logger.error("RulesTest", "error %s", new IOException("boom"), 2);
        Logger.warning("RulesTestWithAVeryLongTagName", "warning");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RulesTest");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.startsWith("error 2\njava.io.IOException: boom"));
        // The long tag is cut to its first 23 characters, the Android tag limit.
        assertEquals("warning", ShadowLog.getLogsForTag("RulesTestWithAVeryLongT").get(0).msg);
    }

    private static void touch(ListenerSwipeRefreshLayout layout, int action, float y) {
        // The arguments to obtain are down time 0, event time now, the action, x 0, the given y
        // and meta state 0.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, y, 0));
    }

    @Test
    public void pullReleasedShortOfTheThresholdIsReported() {
        ListenerSwipeRefreshLayout layout = new ListenerSwipeRefreshLayout(app);
        // The layout gets a child view and a measure pass, so there is a target to pull.
        layout.addView(new View(app));
        layout.measure(0, 0);
        List<String> calls = new ArrayList<>();
        layout.setOnRefreshListener(new ListenerSwipeRefreshLayout.PullRefreshListener() {
            public void onPullMoved() { calls.add("moved"); }
            public void onPullReleased() { calls.add("released"); }
            public void onRefreshCancelled() { calls.add("cancelled"); }
            public void onRefresh() { calls.add("refresh"); }
        });
        // The threshold is 64dp in pixels, for example 64 px at density 1.
        float threshold = 64 * app.getResources().getDisplayMetrics().density;
        touch(layout, MotionEvent.ACTION_MOVE, 10);
        // The release is one pixel short of 2*threshold from the move, so this pull stops just
        // short.
        touch(layout, MotionEvent.ACTION_UP, 10 + 2 * threshold - 1);
        touch(layout, MotionEvent.ACTION_MOVE, 10);
        touch(layout, MotionEvent.ACTION_UP, 10 + 2 * threshold);
        // This ends any refresh started by the full pull before the last, one-pixel pull.
        layout.setRefreshing(false);
        touch(layout, MotionEvent.ACTION_MOVE, 500);
        touch(layout, MotionEvent.ACTION_UP, 501);
        // The only call between the second and third moved is cancelled, so the pull reaching
        // 2*threshold is not reported as released.
        assertEquals(List.of("moved", "released", "moved", "cancelled", "moved", "released"), calls);
    }
}

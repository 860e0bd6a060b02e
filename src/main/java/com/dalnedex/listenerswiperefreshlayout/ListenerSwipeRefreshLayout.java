/*
 * Extends the swipe-to-refresh layout so that one listener hears about pull movement, short
 * releases and the end of a refresh, on top of the normal refresh callback. Registering that
 * listener through setOnRefreshListener also installs a touch listener, which records where each
 * drag began and compares it with the release point. setRefreshing(false) tells the listener about
 * the cancellation before it delegates to the layout.
 */
package com.dalnedex.listenerswiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh layout that reports pull gestures to a PullRefreshListener
 */
public class ListenerSwipeRefreshLayout extends SwipeRefreshLayout {
    private PullRefreshListener refreshListener;
    /**
     * Release distance in pixels below which a release counts as too short. It is set when the
     * listener is registered and stays 0 until then.
     */
    private float refreshThreshold;

    @SuppressWarnings("unused")
    public ListenerSwipeRefreshLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public ListenerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final PullRefreshListener refreshListener) {
        super.setOnRefreshListener(refreshListener);
        this.refreshListener = refreshListener;
        // 64 density-independent pixels converted to pixels; for example, density 2.0 gives 128.
        this.refreshThreshold = getResources().getDisplayMetrics().density * 64;
        setOnTouchListener(new OnTouchListener() {
            // Y of the first move event in the current gesture, or -1 while no drag is in
            // progress.
            private float startY = -1;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (refreshListener != null)
                        refreshListener.onPullMoved();
                    if (startY == -1)
                        startY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Released before the pull went far enough to trigger a refresh
                    if ((event.getY() - startY) * 0.5F < refreshThreshold) {
                        if (refreshListener != null)
                            refreshListener.onPullReleased();
                    }
                    startY = -1;
                }
                // Returning false leaves the event unconsumed, so the layout's own gesture
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Fires onRefreshCancelled on every call with false, even if no refresh was showing.
        if (!refreshing && refreshListener != null)
            refreshListener.onRefreshCancelled();
        super.setRefreshing(refreshing);
    }

    @SuppressWarnings("unused")
    public interface PullRefreshListener extends OnRefreshListener {
        void onPullMoved();
        void onPullReleased();
        void onRefreshCancelled();
    }
}

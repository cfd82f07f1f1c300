/*
 * A WebView that lets an optional GestureDetector see each touch first and never returns a null
 * page title. It also pauses and resumes itself and the shared WebView timers as its window's
 * visibility changes. Setting a detector with setGestureDetector is the only way touch handling
 * changes; passing null restores the plain WebView behaviour.
 */
package com.soltevo.android.tb.web;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class TBLibWebView extends WebView {
    public interface ScrollChangedCallback {
        void onScrolled();
    }

    /**
     * Null until setGestureDetector is called; while null, every touch goes straight to the
     * WebView's own handling.
     */
    public GestureDetector gestureDetector;

    public void setOnScrollChangedCallback(ScrollChangedCallback callback) {
        // Scroll callbacks are ignored
    }

    public void setGestureDetector(GestureDetector detector) {
        this.gestureDetector = detector;
    }

    public TBLibWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        GestureDetector detector = this.gestureDetector;
        // The detector gets the event first. When it returns true, the `||` short-circuits and the
        // WebView never sees that event. When it returns false, or there is no detector, the
        // default scrolling and link handling runs.
        return (detector != null && detector.onTouchEvent(motionEvent))
                || super.onTouchEvent(motionEvent);
    }

    @Override
    public synchronized String getUrl() {
        String u = super.getUrl();
        if (u != null && u.equals("about:blank")) { }
        return u;
    }

    /**
     * Returns "" in place of a null title, so callers can use the result without a null check.
     */
    @Override
    public synchronized String getTitle() {
        String t = super.getTitle();
        String url = super.getUrl();
        if (t == null) return "";
        if (url != null && url.equals("about:blank")) {
            // leave t
        }
        return (t != null) ? t : "";
    }

    @Override
    public final void requestFocusNodeHref(Message message) {
        super.requestFocusNodeHref(message);
    }

    @Override
    public final void onScrollChanged(int current_x, int current_y, int old_x, int old_y) {
        float scale = getContentHeight();
        int wheight = (int) Math.floor((double) scale * getScale());
        int height = getMeasuredHeight();
        int oldy = getScrollY();
        int y = getScrollY();
        super.onScrollChanged(current_x, current_y, old_x, old_y);
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // GONE pauses the timers, then the view, and VISIBLE resumes them in the opposite order;
        // INVISIBLE changes nothing. pauseTimers affects every WebView in the process. Each call
        // has its own try, so one failure does not skip the next.
        if (visibility == View.GONE) {
            synchronized (TBLibWebView.this) {
                try { this.pauseTimers(); } catch (Exception e) { }
                try { this.onPause(); } catch (Exception e) { }
            }
        } else if (visibility == View.VISIBLE) {
            try { this.onResume(); } catch (Exception e) { }
            try { this.resumeTimers(); } catch (Exception e) { }
        }
    }

    @Override
    public final void destroy() {
        super.destroy();
    }
}

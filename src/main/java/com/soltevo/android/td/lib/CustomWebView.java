/*
 * A WebView that pauses itself when its window becomes GONE and resumes when it becomes VISIBLE.
 * When blankOnPause is set, pausing also swaps the page for about:blank after saving the real URL
 * and title in lastUrl and lastTitle. The getUrl and getTitle overrides then report those saved
 * values while the blank page is showing. Scroll changes go to an optional listener, and touches
 * go first to an optional gesture detector. pauseWebView, getTitle and getUrl all synchronize on
 * the view itself.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class CustomWebView extends WebView {


    private boolean hidden=false;
    private OnScrollChangedListener scrollListener;
    private GestureDetector gestureDetector;
    public String lastTitle;
    public String lastUrl;
    public boolean blankOnPause=false;
    public static final String TAG="CustomWebView";


    public CustomWebView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public interface OnScrollChangedListener {
        public void onScrolled();
    }


    /**
     * Each pause call has its own try, so a failure in one does not skip the other. pauseTimers is
     * process-wide in WebView, so it pauses timers for every WebView, not just this one.
     */
    public final synchronized void pauseWebView()
    {
        try{ this.pauseTimers(); } catch (Exception e) {}
        try{ this.onPause(); } catch (Exception e) {}
            if (this.blankOnPause) {
                this.stopLoading();

                try {
                    // This calls the getUrl override, so on a page that is already blank it yields
                    // lastUrl. A null result throws inside the try, and the title save is then
                    // skipped too.
                    String s1= this.getUrl();
                    if (!s1.equals("about:blank")) this.lastUrl=s1;

                    String s2 = this.getTitle();
                    // Blank and empty titles are not saved, so a title saved earlier survives
                    // repeated pauses.
                    if (!s2.equals("about:blank") && !s2.equals("")) this.lastTitle=s2;
                } catch (Exception e) {}// to save the last url and title

                // The blank page replaces the content, while getUrl and getTitle go on reporting
                // the saved URL and title.
                this.loadUrl("about:blank");
            }


    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        float previousZoom = (float) (Math.floor(this.getContentHeight() * this.getScale()))- this.getMeasuredHeight();
        float webscroll = this.getScrollY();
        // distance to the bottom of the page (currently unused)
        float distanceToBottom = previousZoom - this.getScrollY();

        super.onScrollChanged(l, t, oldl, oldt);
        // Called on every scroll change, after the base class has handled it. No position is
        // passed, so the listener must read it from the view.
        if(scrollListener != null) {
            scrollListener.onScrolled();
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first; if it returns true, the short-circuit skips the
        // WebView's own touch handling.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);

    }


    /**
     * Example: after a blank pause, super.getUrl() is "about:blank" and lastTitle is "Docs", so
     * "Docs" is returned. Otherwise the live title is returned, or "" when it is null.
     */
    @Override
    public synchronized String getTitle() {
        String s1, s2;

        s1= super.getTitle();
        s2= super.getUrl();
        if (s1 ==null && lastTitle==null) return "";

        if (s2!=null && s2.equals("about:blank") && lastTitle!=null) return lastTitle;
        if (s1!=null) return s1;

        return "";

    }


    /**
     * Returns the live URL unless it is null or about:blank, then lastUrl. If neither exists, it
     * returns the raw value, which may be null or "about:blank".
     */
    @Override
    public String getUrl() {
        synchronized (this) {
            String s1;
            s1 = super.getUrl();
            if (s1 != null && !s1.equals("about:blank")) {
                return s1;
            } else if (lastUrl!=null){
                return lastUrl;
            } else
            return s1;
        }
    }



    /**
     * Only GONE and VISIBLE act; INVISIBLE leaves the view running as it is.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            pauseWebView();
            hidden=true;
        } else if (visibility == View.VISIBLE) {
            try { this.onResume(); } catch (Exception e) {}
            try { this.resumeTimers(); } catch (Exception e) {}
            hidden=false;
        }


    }

    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        super.requestFocusNodeHref(hrefMsg);
    }

    /**
     * Holds one listener, replaced on each call; passing null stops notifications.
     */
    public void setOnScrollChangedCallback(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector=detector;
    }

}

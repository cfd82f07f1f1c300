/*
 * WebView that pauses itself when its window becomes GONE and resumes when it becomes VISIBLE. If
 * clearOnSuspend is set, suspending also loads about:blank and remembers the last real URL and
 * title. getUrl and getTitle then return those remembered values while about:blank is showing, so
 * callers still see the suspended page. Touch events go to an optional GestureDetector first and
 * then to the WebView.
 */
package com.soltevo.android.turbobrowserlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

@SuppressWarnings("all")
public class TBLibWebView extends WebView {

    /**
     * When true, suspend also stops loading and blanks the page; when false, it only pauses timers
     * and the view.
     */
    public boolean clearOnSuspend = false;
    /**
     * Set only in suspend and never cleared, so getUrl returns it whenever the real URL is null or
     * about:blank.
     */
    public String lastUrl;
    public String lastTitle;

    
    public TBLibWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback)
    {
    }

    public interface OnScrollChangedCallback {
    }


    @Override
    public void requestFocusNodeHref(Message hrefMsg)
    {
        super.requestFocusNodeHref(hrefMsg);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        final float webcontent = getContentHeight();
        Math.floor(this.getScale() * webcontent);
        this.getMeasuredHeight();
        this.getScrollY();
        this.getScrollY();

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onWindowVisibilityChanged(int visibilitynew)
    {
        super.onWindowVisibilityChanged(visibilitynew);
        // Only GONE and VISIBLE are acted on; INVISIBLE leaves the view running. Resume failures
        // are swallowed, so a visibility change does not throw.
        if (visibilitynew == View.GONE)
        {
            suspend();
        }
        else if (visibilitynew == View.VISIBLE)
        {
            try {this.onResume();} catch (Exception e) {}
            try {this.resumeTimers();} catch (Exception ee) {}
        }
    }
    
    public GestureDetector gestureDetector = null;
    public void setGestureDetector(GestureDetector detector)
    {
    	gestureDetector = detector;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	if ( gestureDetector != null )
    	{
        	// The || short-circuits, so the WebView sees the event only when the detector did not
        	// consume it.
        	if ( (gestureDetector.onTouchEvent(event)) || (super.onTouchEvent(event)) )
            {
                return true;
            }
    	}
    	else
    	{   
    		if (super.onTouchEvent(event))
    		{
    			return true;
    		}
    	}

        return false;
	}
    
    public TBLibWebView(Context context) 
    {
    	// This constructor passes the application context, not the given one, to WebView.
    	super(context.getApplicationContext());
    }
    public TBLibWebView(Context context, AttributeSet attrs) 
    {
    	super(context,attrs);
    }

    /**
     * Synchronized on this view, like getTitle and getUrl, so updates to lastUrl and lastTitle
     * don't interleave with those reads.
     */
    public synchronized void suspend() 
    {
    	try { this.pauseTimers(); } catch (Exception e) {}
    	try { this.onPause(); } catch (Exception e) {}
    	
    	if (this.clearOnSuspend == true)
    	{
    		this.stopLoading();
        	
        	try
        	{
    	    	// The overridden getUrl and getTitle are used, so a page that is already blank
    	    	// gives back the remembered values. If the URL is null and nothing is remembered,
    	    	// the NullPointerException goes to the catch, and the title is skipped too.
    	    	String url_t = this.getUrl();
    			if (!url_t.equals("about:blank"))
    			{
    				lastUrl = url_t;
    			}
    			url_t = this.getTitle();
    			if ( (!url_t.equals("about:blank")) && (!url_t.equals("")))
    			{
    				lastTitle = url_t;
    			}
        	} catch (Exception e) {}
            // The blank page loads even if reading the URL or title failed.
            this.loadUrl("about:blank");
    	}
    }
    
    @Override
    public void destroy()
    {
    	super.destroy();
    }
   
    @Override
    public synchronized String getTitle() 
    {
    	String title_t = super.getTitle();
    	String url_t   = super.getUrl();
    	
    	// Checks run in this order: no title and nothing remembered gives ""; on about:blank a
    	// remembered title wins over the blank page's own title; any other null title gives "".
    	// The method never returns null.
    	if ( ( title_t == null ) && ( lastTitle == null ) )
    	{
    		return "";
    	}
    	if ( (url_t != null ) && (url_t.equals("about:blank")) && (lastTitle != null) )
    	{
    		return lastTitle;
    	}
    	if ( title_t == null )
    	{
    		return "";
    	}
    	return title_t;
    }
     
	
	@Override 
	public synchronized String getUrl()
	{
		String url_t = super.getUrl();
		// Falls back only when a URL was remembered; otherwise the real value is returned, which
		// may be null.
		if (((url_t == null ) || (url_t.equals("about:blank"))) && (lastUrl != null))
		{
			return lastUrl;
		}
		return url_t;
	}

}

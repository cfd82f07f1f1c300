/*
 * Draws download progress as filled rounded bars, one per segment, each spanning start to end out
 * of max across the view's width. Callers swap in a whole new segment list through setSegments,
 * showFullProgress, showEmptyProgress or clearSegments, and onDraw reads whichever list is
 * current. All of these except clearSegments call postInvalidate, so the view redraws itself. The
 * bar color comes from app config and is set in every constructor. Exceptions inside these methods
 * are caught and dropped.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;

import app.common.core.ui.helpers.Segment;
import app.common.core.ui.prefs.AppConfig;

import java.util.ArrayList;

public class SegmentedDownloadProgressBar extends View {
    /**
     * One paint is shared by every segment, so all bars have the same color.
     */
    public final Paint paint = new Paint();
    /**
     * Stays null until one of the setters runs; onDraw draws nothing while it is null.
     */
    public ArrayList<Segment> segments;

    public SegmentedDownloadProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    /**
     * Swaps in an empty list but asks for no redraw, so bars already on screen stay until the view
     * is next invalidated.
     */
    public void clearSegments()
    {
    	try
    	{
    		segments= new ArrayList<Segment>();
    	}
    	catch(Exception e)
    	{}
    }
    
    public void showFullProgress()
    {
    	try
    	{
    		segments= new ArrayList<Segment>();
        	Segment s= new Segment(0,100,100);
        	segments.add(s);
        	// postInvalidate can be called from any thread, unlike invalidate.
        	this.postInvalidate();
    	}
    	catch(Exception e)
    	{}
    		
    }
    
    public void showEmptyProgress()
    {
    	try
    	{
    		segments= new ArrayList<Segment>();
    		Segment s= new Segment(0,0,100);
    		segments.add(s);
    		this.postInvalidate();
    	}
    	catch(Exception e)
    	{}
    }
    
    public final void initPaint() {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, and this
        // runs during construction.
        paint.setColor(Color.parseColor(AppConfig.progressColor));
    }


    @Override
    public void onDraw(Canvas canvas) {
        try
        {
        if (segments==null)
        {
            return;
        }

        // each segment covers start..end out of max, scaled to the view width
        for (Segment segment: segments) {
            if (segment==null)
            {
                continue;
            }
            long max= segment.max;
            // A zero max would make both ratios infinite or NaN, so such segments are skipped
            // rather than drawn.
            if (max==0)
            {
                continue;
            }
            long start= segment.start;
            long end= segment.end;
            // The cast truncates toward zero. For example, start 25, end 75, max 100 and width 400
            // give left 100 and right 300.
            int left = (int) (((double)start / max) * getWidth());
            int right = (int) (((double)end / segment.max) * getWidth());
            // Each bar fills the full view height, with corners of radius 2 pixels.
            canvas.drawRoundRect(new RectF(left, 0, right, getHeight()), 2, 2, paint);
        }
        }
        catch(Exception e)
        {}
    }

    /**
     * Keeps the caller's list itself, so later changes to that list appear on the next draw.
     */
    public void setSegments(ArrayList<Segment> segments) {
    	try
    	{
    		this.segments = segments;
            this.postInvalidate();
    	}
    	catch(Exception e)
    	{}
    }
    
}

/*
 * Custom view that draws download progress as separate filled pieces, one rounded rectangle per
 * segment. Each piece is placed by its segment's start and end relative to that segment's total. A
 * colour string can come from XML attributes, and setSegments swaps the list and schedules a
 * redraw.
 */
package com.soltevo.android.utils.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import f3.ToastUtils;

import java.util.ArrayList;

import z1.Segment;

public class SegmentedDownloadProgressBar extends View 
{
	/**
	 * Null until setSegments is called. Until then, onDraw draws nothing.
	 */
	public ArrayList<Segment>	segments = null;
	
	public final Paint 		paint = new Paint();

	public SegmentedDownloadProgressBar(Context context, AttributeSet attrs) 
	{
		super( context, attrs );
		setup( attrs );
	}

	public void setup(AttributeSet attributes) 
	{
		if (null != attributes) 
		{
			TypedArray attrsArray = getContext().obtainStyledAttributes( attributes, ToastUtils.ATTRS, 0, 0 );
			String progressColor = attrsArray.getString( 0 );

			// Without the attribute, the paint keeps its default colour. A string that
			// Color.parseColor cannot read throws IllegalArgumentException.
			if (null != progressColor)
				setupColor(progressColor);
		}
	}

	public void setupColor(String progressColor) 
	{
		paint.setColor( Color.parseColor( progressColor ) );
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		try 
		{
			if (null != segments)
			{
				for (Segment segment : segments) 
				{
					if (null != segment)
					{
						// Example: width 200, total 1000, start 250 and end 500 give left 50 and
						// right 100. A segment with a zero total is skipped, each segment uses its
						// own total, and any exception during drawing is dropped.
						if (0 != segment.total)
						{
							int l = (int)(((double) segment.start / (double) (segment.total)) * (double) getWidth());
							int r = (int)(((double) segment.end / (double) (segment.total)) * (double) getWidth());

							RectF f = new RectF( l, 0, r , getHeight() );
							canvas.drawRoundRect( f, 2, 2, paint );
						}
					}
				} 
			}
		} 
		catch (Exception ignored) {}
	}

	public void setSegments(ArrayList<Segment> segments) 
	{
		try 
		{
			this.segments = segments;
	 		// postInvalidate may be called from any thread, so segments can be replaced off the UI
	 		// thread.
	 		postInvalidate();
		}
		catch (Exception ignored) {}
	}
	

}

/*
 * Progress bar that draws the caller-supplied speedStr in white, centered over the normal bar
 * drawing.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DownloadProgressBar extends ProgressBar {
	
	public String speedStr = "";
    private Paint textPaint = new Paint();

	public DownloadProgressBar(Context context) {
		super(context);
	        textPaint.setColor(Color.WHITE);
	}
	public DownloadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	        textPaint.setColor(Color.WHITE);
	}

	public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	        textPaint.setColor(Color.WHITE);
	    }
	  
	@Override
	protected synchronized void onDraw (Canvas canvas) {

		
		super.onDraw(canvas);
		// A null string skips the text and leaves only the bar.
		if (speedStr != null) {
			// Get the bounds of the text for a more precise, centered location
			Rect bounds = new Rect();
			textPaint.getTextBounds(speedStr, 0, speedStr.length(), bounds);
					   
			// Bounds are measured relative to the text origin and baseline. For example, a 200x40
			// bar with bounds centerX 30 and centerY -8 draws at x=70 and baseline y=28, which
			// centers the glyphs at (100, 20).
			int width = this.getWidth()/2 - bounds.centerX();
			int height = this.getHeight()/2 - bounds.centerY();
					   
			canvas.drawText(speedStr, width, height, textPaint);
		}
	}

	
}

/*
 * Draws a download's progress as filled rounded rectangles, one per segment, each placed by its
 * start and end relative to its stride across the view width. setSegments swaps in a new list and
 * requests a redraw through postInvalidate, which may be called from any thread. The fill color
 * comes from the first styleable attribute in layout XML.
 */
package com.soltevo.android.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import download.Styleables;
import progress.Segment;

import java.util.ArrayList;

public class SegmentedDownloadProgressBar extends View {
    public final Paint paint = new Paint();
    public ArrayList<Segment> segments;

    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        try {
            if (segments != null) {
                float radius = 2;
                for (Segment segment : segments) {
                    // Null segments and those with stride 0 are skipped. Example: start 25, end 50
                    // and stride 100 on a 400-pixel-wide view fill x from 100 to 200.
                    if (segment != null && segment.stride != 0) {
                        int startX = (int) (segment.start / (double) segment.stride * getWidth());
                        int endX = (int) (segment.end / (double) segment.stride * getWidth());
                        int top = 0;
                        int bottom = getHeight();
                        RectF rectF = new RectF(startX, top, endX, bottom);
                        canvas.drawRoundRect(rectF, radius, radius, paint);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setSegments(ArrayList<Segment> segments) {
        try {
            this.segments = segments;
            postInvalidate();
        } catch (Exception e) {
        }
    }

    public void setup(AttributeSet attrs) {
        String color;
        // Without attributes the paint keeps its default color, which is black.
        if (attrs == null) {
            return;
        }
        TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.segmentedProgressBar, 0, 0);
        color = ta.getString(0);
        if (color != null) {
            setupColor(color);
        }
    }

    public void setupColor(String color) {
        // Color.parseColor throws IllegalArgumentException for any string that is not #RRGGBB,
        // #AARRGGBB or a recognized color name.
        final int newColor = Color.parseColor(color);
        paint.setColor(newColor);
    }
}

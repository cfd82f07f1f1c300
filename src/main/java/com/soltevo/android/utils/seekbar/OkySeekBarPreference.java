/*
 * Seek bar preference that keeps the title and summary text views of its bound row, so setTitle
 * and setSummary write into the visible row as well as the stored preference value. On each bind
 * it captures the two views and then reapplies the stored title and summary through those
 * overrides.
 */
package com.soltevo.android.utils.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class OkySeekBarPreference extends SeekBarPreference {
    /**
     * Both fields stay null until the first bind, and until then the setters only store values.
     */
    public TextView titleView;
    public TextView summaryView;
    public OkySeekBarPreference(Context context) {
        super(context);
    }
    public OkySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OkySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OkySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)  {
        super.onBindViewHolder(holder);
        // The preference row layout uses the platform title and summary ids.
        titleView = ((TextView) holder.findViewById(android.R.id.title));
        summaryView = ((TextView) holder.findViewById(android.R.id.summary));
        // Reapplying through the overrides writes the current values into the views just found; a
        // null title or summary is skipped, and any exception is ignored.
        try {
            if (getTitle()!=null) {
                setTitle(getTitle());
            }
        } catch (Exception ignored) {
        }
        try {
            if (getSummary() != null)
                setSummary(getSummary());
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void setSummary(CharSequence summary) {
        // Updates the visible row immediately when bound, then stores the value through the base
        // class.
        if (summaryView!=null) summaryView.setText(summary);
        super.setSummary(summary);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Same pattern as setSummary: the bound view first, then the stored value.
        if (titleView!=null) titleView.setText(title);
        super.setTitle(title);
    }
}

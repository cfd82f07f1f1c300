/*
 * SeekBarPreference that keeps the title and summary TextViews it finds by LibIds ids on each
 * bind. setTitle and setSummary then write text into those shown views and into the preference
 * itself. After each bind, the current title and summary are pushed back through these setters.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import lib.common.core.utils.LibIds;

public class OkySeekBarPreference extends SeekBarPreference
{
	
	public OkySeekBarPreference(@NonNull Context context, AttributeSet attrs, int defStyle0, int defStyleRes) {
        super(context, attrs, defStyle0, defStyleRes);
    }
	public OkySeekBarPreference(@NonNull Context context, AttributeSet attrs, int defStyle0) {
        super(context, attrs, defStyle0,0);
    }
    public OkySeekBarPreference(@NonNull Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    public OkySeekBarPreference(@NonNull Context context) {
    	super(context,(AttributeSet)null);
    }
    
    /**
     * Replaced on every bind with the latest holder's views; null before the first bind or when
     * the holder has no view with that id.
     */
    public TextView titleView;
    public TextView summaryView;
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) 
    {
        super.onBindViewHolder(holder);

        this.titleView = (TextView)holder.findViewById(LibIds.title);
        this.summaryView = (TextView)holder.findViewById(LibIds.summary);

        // Each field is reapplied in its own try, so an exception from the title still lets the
        // summary be applied.
        try {if (getTitle() != null) {setTitle(getTitle());} }
        catch (Exception e) {e.printStackTrace();}

        try {if (getSummary() != null) {setSummary(getSummary());} }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override 
    public void setSummary(@Nullable CharSequence summary)
    {
        // The shown view is updated first; super.setSummary then stores the value and notifies the
        // preference as usual.
        if (this.summaryView != null) {this.summaryView.setText(summary);}
        super.setSummary(summary);
    }

    @Override
    public void setTitle(@Nullable CharSequence title)
    {
        // Same order as setSummary: the shown view first, then the stored title.
        if (this.titleView != null) {this.titleView.setText(title);}
        super.setTitle(title);
    }        
}

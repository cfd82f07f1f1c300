/*
 * Spinner whose setSelection also notifies the item-selected listener when the position is already
 * selected, and records each requested position in lastPosition.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class OkySpinner extends AppCompatSpinner 
{
    /**
     * Holds -1 until setSelection is first called.
     */
    public int lastPosition = -1;
	
    public OkySpinner(Context context)
    {
    	super(context,null);
    }

    public OkySpinner(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }
	
	public OkySpinner(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr, -1);
	}
	
	@Override
	public void setSelection(int position)
    {
        // Compared before super.setSelection, which changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);

		// re-selecting the same item still notifies the listener
		if (sameSelected)
		{
			AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();

			if (listener != null)
			{
				// The listener gets a null parent, a null view and id 0, so it must rely only on
				// the position. For example, calling setSelection(2) while 2 is selected still
				// fires it with position 2.
				listener.onItemSelected(null, null, position, 0);
			}    		
		}

		// Updated on every call with the last position passed to setSelection.
		lastPosition = position;
	}

}

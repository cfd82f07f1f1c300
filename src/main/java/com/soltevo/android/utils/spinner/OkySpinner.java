/*
 * Spinner that calls its item-selected listener again when code selects the position it last
 * selected, which the base spinner does not do for an unchanged selection.
 */
package com.soltevo.android.utils.spinner;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class OkySpinner extends AppCompatSpinner {
    /**
     * Starts at -1, so the first setSelection call never counts as a reselect.
     */
    public int lastSelection =-1;
    public OkySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // reselecting the same item still notifies the listener
        if (position == getSelectedItemPosition() && lastSelection==position) {
            OnItemSelectedListener itemSelectedListener = getOnItemSelectedListener();
            if ( itemSelectedListener != null ) {
                itemSelectedListener.onItemSelected(null, null, position, 0);
            }
        }
        lastSelection = position;
    }
}

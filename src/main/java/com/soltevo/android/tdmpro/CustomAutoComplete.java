package com.soltevo.android.tdmpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Autocomplete text field that starts suggesting after a single typed character and filters on
 * trimmed text.
 */
public class CustomAutoComplete extends AutoCompleteTextView {

	public CustomAutoComplete(Context context) {
		super(context);
	    this.setThreshold(1);
	}

	public CustomAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	    this.setThreshold(1);
	}

	public CustomAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    this.setThreshold(1);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) { 
		// Trimming first means leading or trailing spaces never change which suggestions match.
		super.performFiltering(
		text.toString().trim(), keyCode); 
	}
	
}

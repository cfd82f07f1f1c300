package com.soltevo.android.tb.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.soltevo.android.e.bp;

/**
 * Auto-complete view that keeps a drop-down open and filters from the first typed character; an
 * adapter set on it is stored here and passed to the base view.
 */
public class CustomAutoComplete extends AutoCompleteTextView{

    // Adapter is kept here and also handed to the base view
    private Object arrayAdapter;

    public CustomAutoComplete(Context context, AttributeSet attrSet){
        super(context, attrSet);
        // Calls the no-op override below, so the base view's threshold is left unchanged here.
        setThreshold(1);
    }

    public CustomAutoComplete(Context context, AttributeSet attrSet, int defStyle){
        super( context, attrSet, defStyle );
        setThreshold( 1 );
    }


    public CustomAutoComplete(Context context){
        super( context );
        setThreshold( 1 );
    }

    // Threshold changes are ignored
    @Override
    public void setThreshold( int threshold ){}

    /**
     * Any non-ArrayAdapter passed in throws ClassCastException.
     */
    @Override
    public void setAdapter( ListAdapter adapter ){ setAdapter( (ArrayAdapter) adapter ); }

    public void setAdapter( ArrayAdapter adapter ){ arrayAdapter = adapter; super.setAdapter( adapter ); }

    // Selecting all text is suppressed
    @Override
    public void selectAll(){}

    // The drop-down is never dismissed
    @Override
    public void dismissDropDown(){}

    // Filters on the transformed text when available, otherwise on the raw text
    @Override
    protected void performFiltering( CharSequence text, int keyCode ){
        // A null result from bp.a falls back to filtering on the untrimmed raw text; null text
        // skips filtering.
        String filterText = null;
        try
        {
            if(text!=null) {
                filterText = bp.a(text.toString().trim());
            }

            if(filterText!=null)
                super.performFiltering( filterText, keyCode );
            else if(text!=null)
                super.performFiltering( text,keyCode );
        }
        catch(Exception e)
        {
            // Failures are only logged, so filtering errors never reach the caller.
            bp.f("CustomAutoComplete","Cannot Filter: "+e);
        }
    }
}

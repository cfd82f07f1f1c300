/*
 * Sets up a history list screen in the same way as the media-library screen. It records the
 * referer, then runs setUp before the base onCreate, which shows ads when enabled and loads items
 * after a three-second delay. It also builds the intent for the history target activity.
 * clearFilter resets to None. When side-menu navigation reports the exit activity, the whole task
 * is moved to the back instead of being finished. On resume, menu slot 2 is highlighted.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltevo.android.ads.AdSettings;
import com.soltevo.android.td.activities.ActivityRegistry;
import com.soltevo.android.td.list.ListTypes.ListFilter;
import com.soltevo.android.tdmpro.config.AppConfig;

public class TDMProHistoryActivityTDM
    extends BaseActivity
{
    @Override
    public final Intent createHistoryIntent()
    {
        // Uses the activity field assigned in setUp, so it relies on setUp having already run.
        return new Intent(activity.getBaseContext(), ActivityRegistry.historyTargetActivity);
    }    
    
    /**
     * Launcher intents, a null extra and this class are skipped, and in those cases the previous
     * referer is kept.
     */
    private void captureReferer(Intent intent) {
        if (intent != null) {
            // Launcher intents carry no referer
            if (intent.getCategories() == null || !intent.getCategories().contains("android.intent.category.LAUNCHER")) {
                Class reffererActivity = (Class) intent.getSerializableExtra("refererActivity");
                if (reffererActivity != this.getClass() && reffererActivity != null) {
                    refererClass = reffererActivity;
                }
            }
        }
    }

    @Override
    public final void clearFilter()
    {
        // Resets to None here, while the media-library screen resets to All.
        showFilter(this, ListFilter.None);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        captureReferer(getIntent());
        setUp();
        super.onCreate(savedInstanceState);
    }    
    private Class<?> refererClass;

    @Override
    public void onNewIntent(Intent intent) {
        captureReferer(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    public final void setUp() {
		activity = this;
    	AppConfig.apply(this, false);
		if (AdSettings.adsEnabled) {
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
			    public final void run() {
					RelativeLayout adDisplay = (RelativeLayout)findViewById(R.id.ad_layout);
					adDisplay.setVisibility(View.VISIBLE);
		    }});
		}
		// Items load 3 * 1000 = 3000 milliseconds after setUp.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public final void run() {
				loadItems();
	    }},3 * 1000);
    }
    /* Select the side menu item selected */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final Class<?> loadAfter = ActivityRegistry.historyActivity;
        Class<?> nextActivity = com.soltevo.android.td.lib.NavigationHelper.navigate(this,item,loadAfter);
        // Exit sends the task to the background with moveTaskToBack(true) instead of finishing the
        // activity, and the method still returns true.
        if (nextActivity == ActivityRegistry.exitActivity) {
            moveTaskToBack(true);        	
        }
        return true;
    }   
    @Override
    public void onResume() {
    	super.onResume();
       	// Index 2 marks history in the side menu on every resume.
       	com.soltevo.android.td.lib.NavigationHelper.selectMenuItem(this,2);
    }
}

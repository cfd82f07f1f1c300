/*
 * Sets up a media-library list screen. onCreate sets the list mode, records which activity opened
 * it, then runs setUp before the base onCreate. setUp applies the app config, shows the ad area
 * when ads are on, and schedules loadItems three seconds later. A back press clears an active
 * filter before it leaves the screen. Navigation and resume pass this screen's registry entry and
 * menu slot 3 to NavigationHelper.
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
import com.soltevo.android.td.list.ListTypes;
import com.soltevo.android.td.list.ListTypes.ListFilter;
import com.soltevo.android.tdmpro.config.AppConfig;

public class TDMMediaLibraryActivityTDM
    extends BaseActivity
{
	private Class<?> refererClass;
	/**
	 * Stores the class from the "refererActivity" extra. Launcher intents, a missing extra and
	 * this class itself are skipped, so any earlier value stays in those cases.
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
    public final void setUp()
    {
        activity = this;
    	AppConfig.apply(this, false);
		if (AdSettings.adsEnabled) {
		    // The lookup is posted rather than run directly because setUp runs before
		    // super.onCreate, so it happens on a later turn of the main loop.
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
			    public final void run() {
					RelativeLayout adDisplay = (RelativeLayout)findViewById(R.id.ad_layout);
					adDisplay.setVisibility(View.VISIBLE);
		    }});
		}
		// The delay is 3 * 1000 = 3000 milliseconds.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public final void run() {
				loadItems();
	    }},3 * 1000);
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before setUp and super.onCreate are called.
        mode = ListTypes.ListMode.MediaLibrary;
		captureReferer(getIntent());
        setUp();
		super.onCreate(savedInstanceState);
		this.setTitle("Media Library");
    }
    @Override
    public void onNewIntent(Intent intent) {
		captureReferer(intent);
		super.onNewIntent(intent);
    }
    
    @Override
    public final void clearFilter()
    {
        showFilter(this, ListFilter.All);
    }
	
    // A filtered view first goes back to showing all items
    @Override
    public void onBackPressed() {
    	// All and None both count as unfiltered, so only then does back leave the screen.
    	if (filter == ListFilter.All || filter == ListFilter.None) {
    		super.onBackPressed();
    	} else {
    		// With some other filter active, the first back resets to All, refreshes the list and
    		// rebuilds the menu, and a second back leaves.
    		filter = ListFilter.All;
    		refreshList(true);
    		supportInvalidateOptionsMenu();
    	}
    }
    /* Select the side menu item selected */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
        final Class<?> loadAfter = ActivityRegistry.mediaLibraryActivity;
		com.soltevo.android.td.lib.NavigationHelper.navigate(this,item,loadAfter);
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
       	// Index 3 marks this screen in the side menu each time it resumes.
       	com.soltevo.android.td.lib.NavigationHelper.selectMenuItem(this,3);
	}
}

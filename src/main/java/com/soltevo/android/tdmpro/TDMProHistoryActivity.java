/*
 * History list screen built on BaseListActivity. Before the base onCreate it sets the history
 * screen type and runs initActivity, which applies the theme, posts a startup task when enabled,
 * and schedules a delayed task after 3 seconds. Ad pause and resume are posted to the main thread
 * only when the ad view is an AdView. The default list has no filter, and picking the browser from
 * the drawer also sends this task to the background.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import app.common.core.activities.BaseListActivity;
import app.common.core.activities.HistoryAdPauseTask;
import app.common.core.activities.HistoryAdResumeTask;
import app.common.core.activities.HistoryDelayedTask;
import app.common.core.activities.HistoryStartupTask;
import app.common.core.activities.theme.ThemeUtils;
import app.common.core.ui.helpers.NavHelper;
import app.common.core.ui.screens.DownloadsList;

import com.google.android.gms.ads.AdView;

public class TDMProHistoryActivity extends BaseListActivity
{


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Must be set before super.onCreate so the base builds the history screen.
		screenType= app.common.core.flavor.FlavorOptions.historyScreen;
		handleIntent(getIntent());
		initActivity();
		super.onCreate(savedInstanceState);

	}


	@Override
	public void onNewIntent(Intent intent) 
	{
		handleIntent(intent);
		super.onNewIntent(intent);
	}



	@Override
	public void onPause() 
	{
		super.onPause();
		// Exceptions while posting the pause task are ignored silently, while onResume prints
		// them.
		try
		{
			if (adView!=null && adView instanceof AdView)
			{
				Handler mainHandler = new Handler(Looper.getMainLooper());
		        Runnable myRunnable = new HistoryAdPauseTask(this);
		        mainHandler.post(myRunnable);	
			}
		}
		catch(Exception e)
		{
		}
	}


	@Override
	public void onResume() 
	{
		super.onResume();
		// Drawer index 2 marks this screen as selected.
		NavHelper.selectDrawerItem(this,2);
		NavHelper.refreshDrawer(activity);
		try
		{
			if (adView!=null && adView instanceof AdView)
			{
				Handler mainHandler = new Handler(Looper.getMainLooper());
		        Runnable myRunnable = new HistoryAdResumeTask(this);
		        mainHandler.post(myRunnable);	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public final void handleIntent(Intent intent)
    {
    	if (intent!=null && (intent.getCategories()==null || !intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)))
		{
			Class<?> refClass=(Class) intent.getSerializableExtra("refererActivity");
		}
    }
    
	@Override
	public void loadDefaultList()
	{
		// Filter.None loads the list without narrowing it.
		loadList(this,DownloadsList.Filter.None);
	}


	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// When NavHelper reports that it opened the configured browser activity, this task is
		// moved to the background as well.
		if (NavHelper.onDrawerItemSelected(TDMProHistoryActivity.this,item,app.common.core.ui.prefs.AppConfig.historyEntry)==(app.common.core.ui.prefs.AppConfig.browserActivity))
		{
			moveTaskToBack(true);
		}
		// Returning true marks the item as handled, so the drawer shows it as selected.
		return true;
	}

    @Override
    public Intent getLaunchIntent()
    {
        // The launch target comes from config rather than this class, so it can point at another
        // activity.
        Intent i= new Intent(activity.getBaseContext(),app.common.core.ui.prefs.AppConfig.historyTargetActivity);
        return i;
    }

	@Override
	public void initActivity() {
		ThemeUtils.apply(TDMProHistoryActivity.this, false);
		if (app.common.core.flavor.FlavorOptions.startupTaskEnabled)
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new HistoryStartupTask(this);
			mainHandler.post(myRunnable);	
		}

		Handler h= new Handler(Looper.getMainLooper());
		// The delayed task runs 3000 ms after initActivity, on the main thread.
		h.postDelayed(new HistoryDelayedTask(this), 3000);
	}


}

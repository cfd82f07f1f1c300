/*
 * Media library list screen built on BaseListActivity. onCreate sets the screen type and library
 * mode and runs initActivity before the base onCreate, so these values are in place when the base
 * sets up. initActivity posts a startup task when it is enabled and a delayed task after 3
 * seconds, both on the main looper. Ad pause and resume are posted to the main thread only when
 * the ad view is an AdView. Back first ends action mode, then resets a narrowed filter to All, and
 * only then leaves.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import app.common.core.activities.BaseListActivity;
import app.common.core.activities.LibraryAdPauseTask;
import app.common.core.activities.LibraryAdResumeTask;
import app.common.core.activities.LibraryDelayedTask;
import app.common.core.activities.LibraryStartupTask;
import app.common.core.activities.theme.ThemeUtils;
import app.common.core.ui.helpers.NavHelper;
import app.common.core.ui.screens.DownloadsList;

import com.google.android.gms.ads.AdView;

public class TDMMediaLibraryActivity extends BaseListActivity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		screenType= app.common.core.flavor.FlavorOptions.libraryScreen;
		libraryMode=true;
		handleIntent(getIntent());
		initActivity();
		super.onCreate(savedInstanceState);
		// The title is set after the base onCreate, so the base's own setup does not override it.
		this.setTitle(R.string.MediaLibrary);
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
		        Runnable myRunnable = new LibraryAdPauseTask(this);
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
		// Drawer index 3 marks this screen as selected; the media player uses the same index.
		NavHelper.selectDrawerItem(this,3);
		NavHelper.refreshDrawer(activity);
		try
		{
			if (adView!=null && adView instanceof AdView)
			{
				Handler mainHandler = new Handler(Looper.getMainLooper());
		        Runnable myRunnable = new LibraryAdResumeTask(this);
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
    public void initActivity() {
        activity = TDMMediaLibraryActivity.this;
		ThemeUtils.apply(TDMMediaLibraryActivity.this, false);
		// The startup task is posted rather than run directly, so it runs after the current
		// main-thread work finishes.
		if (app.common.core.flavor.FlavorOptions.startupTaskEnabled)
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new LibraryStartupTask(this);
			mainHandler.post(myRunnable);	
		}

		Handler h= new Handler(Looper.getMainLooper());
		// The delayed task runs 3000 ms after initActivity, on the main thread.
		h.postDelayed(new LibraryDelayedTask(this), 3000);
    }


    @Override
    public void loadDefaultList()
	{
		// The default view shows every download, with Filter.All.
		loadList(this,DownloadsList.Filter.All);
	}
    
	@Override
	public void onBackPressed() {
		if (actionModeState!=null && actionModeState.active)
		{
			finishActionMode();
		}
		else if (filter!=DownloadsList.Filter.All && filter!=DownloadsList.Filter.None)
		{
			filter= DownloadsList.Filter.All;
			refreshList(true);
			supportInvalidateOptionsMenu();
		}
		else
		{
			if (actionModeState!=null && actionModeState.active)
			{
				finishActionMode();
			}
			else
			if (filter!=DownloadsList.Filter.All && filter!=DownloadsList.Filter.None)
			{
				filter= DownloadsList.Filter.All;
				refreshList(true);
			}
			else
			{
				// Config decides the exit: either the task moves to the background and the
				// activity stays alive, or back goes to the dispatcher.
				if(app.common.core.ui.prefs.AppConfig.moveTaskToBackOnExit)
				{
					this.moveTaskToBack(false);
				}
				else
				{
				mOnBackPressedDispatcher.onBackPressed();
				}
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Returning true marks the item as handled, so the drawer shows it as selected.
		NavHelper.onDrawerItemSelected(this,item,app.common.core.ui.prefs.AppConfig.mediaLibraryEntry);
		return true;
	}

}

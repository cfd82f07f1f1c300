/*
 * Download queue screen on the shared queue base that also drives an optional banner ad. Setup
 * hands numbered QueueTask jobs to the background executor and the UI thread. When the ad view is
 * an AdView, it follows the activity's resume, pause and destroy calls, and its errors are
 * swallowed. Back first dismisses an active queue state, and menu items or a moved item open the
 * download screen.
 */
package com.soltevo.android.tdmpro.queue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;

import h0.NavigationHelper;

import m0.QueueBaseActivity;

import m0.QueueState;

import s.DownloadHolder;

import s0.ThemeApplier;

import t1.UiThreadPoster;

import u0.QueueTask;

import v.Registry;

import w.AppConstants;

import x0.BaseActivity;

import y.ActivityRegistry;

import y0.AdSettings;

import z.MoveItem;

public class TDMProQueueActivity extends QueueBaseActivity 
{	
	public final Object 	lock = new Object();
	/**
	 * Stays null until it is set elsewhere. Lifecycle calls act on it only when it is an AdView.
	 */
	public View adView = null;
	/**
	 * While true, refreshAds posts no new ad task.
	 */
	public boolean adsPending = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		checkReferer(intent);
		ThemeApplier.apply(this);
		super.onCreate( savedInstanceState );
		
		return;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		checkReferer(intent);
		super.onNewIntent( intent );
	}
	
	public void checkReferer(Intent intent)
	{
		if (null == intent)
			return;
		
		if ((null == intent.getCategories()) ||
			(!intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)))
		{
			Class<?> cls = (Class<?>) (intent.getSerializableExtra( "refererActivity" ));
		}
		return;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		NavigationHelper.select( this , 1 );
		
		ActivityRegistry.register( activity );

		// Any failure from the ad call is ignored, so the screen still resumes.
		if (adView instanceof AdView) 
		{
			try
			{
 				((AdView) adView).resume();
			} 
			catch (Exception ignored) {}
		}
 		
	} 

	@Override
	public void onPause() 
	{
		// Paused before super.onPause, while the activity is still in its resumed state.
		if (adView instanceof AdView) 
		{ 
			try
			{
 				((AdView) adView).pause();
			} 
			catch (Exception ignored) {}
		} 


 		super.onPause();
	}

	@Override
	public void onBackPressed() 
	{
		QueueState state = this.queueState;
		if ((null != state) && state.active)
			dismissQueueState();
		else
			super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Cleared first so the base adds its items to an empty menu. Returning true keeps the menu
		// shown.
		menu.clear();
		
		super.onPrepareOptionsMenu( menu );
		
		return true;
	}

	
	@Override
	public void init()
	{
		super.init();
		// Tasks 0 and 4 run on the executor, off the UI thread. Task 1 is posted to the UI thread
		// only when ads are enabled, and task 2 is posted after 100 ms.
		executor.execute( new QueueTask( this, 0 ) );

		executor.execute( new QueueTask( this, 4 ) );
	
		if (AdSettings.ENABLED) 
		{
			UiThreadPoster.post( new QueueTask( this, 1 ) );
		}

		UiThreadPoster.postDelayed( new QueueTask( this, 2 ), 100 );
	
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) 
	{
		// Both ids open the same download screen without extras.
		if (item.getItemId() == 125) 
		{
			startActivity( new Intent( this, AppConstants.DOWNLOAD_ACTIVITY ) );

			return true;
		} 
		else if (item.getItemId() == 168) 
		{
			startActivity( new Intent( this, AppConstants.DOWNLOAD_ACTIVITY ) );
			return true;
		} 
		else 
		{
			return super.onMenuItemSelected( item );
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) 
	{
		NavigationHelper.handle( this, item, AppConstants.QUEUE_MENU );
		
		return true;
	}

	@Override
	public void refreshAds() 
	{
		if (!AdSettings.ENABLED)
			return;	

		if (adsPending)
			return;

		UiThreadPoster.post( new QueueTask( this, 3 ) );
		
	}

	@Override
	public void onDestroy() 
	{
		// Destroyed before super.onDestroy, with any error ignored.
		if (adView instanceof AdView) 
		{
			try
			{
 				((AdView) adView).destroy();
			} 
			catch (Exception ignored) {}
		} 

		super.onDestroy();


	}
	
	@Override
	public void openDownloadActivity(final BaseActivity activity, MoveItem moveItem) {
		DownloadHolder holder = (DownloadHolder) Registry.downloadHolder;
		// The moved item's path goes into the static DownloadHolder.currentPath before the
		// download screen starts. The extras carry only fromExternal=false.
		DownloadHolder.currentPath = moveItem.download.path;
		Intent 	downloadIntent = new Intent( activity, AppConstants.DOWNLOAD_ACTIVITY );
		Bundle 	dnBundle = new Bundle();
		dnBundle.putBoolean( "fromExternal", false );
		downloadIntent.putExtras( dnBundle );
		
		activity.startActivity( downloadIntent );
		return;
	}
	
}

/*
 * Media library screen built on the drawer activity. It themes itself and checks the launching
 * intent before the base class builds the UI, and it re-selects its navigation entry on each
 * resume. Back presses unwind in layers: an open drawer closes first, then a narrowed media filter
 * resets to All, and only then does the screen close.
 */
package com.soltevo.android.tdmpro.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.soltevo.android.tdmpro.R;

import d0.MediaFilters;

import h0.NavigationHelper;

import s0.ThemeApplier;

import t0.DrawerActivity;

import y.ActivityRegistry;

import w.AppConstants;

public class TDMMediaLibraryActivity extends DrawerActivity 
{			
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme, the initialized flag and the activity field are all set before super.onCreate
		// runs the base setup.
		ThemeApplier.apply(this);

		initialized = true;
		Intent intent = getIntent();
		checkReferer(intent);
		
		activity = this;
		super.onCreate( savedInstanceState );
		
		// Set after super.onCreate, so it replaces any title the base class set.
		this.setTitle(R.string.MediaLibrary);

	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		checkReferer(intent);
		super.onNewIntent( intent );
	}

 	@Override
	public void onResume()
	{
		super.onResume();
		NavigationHelper.select( this , 3 );
		
		ActivityRegistry.register( activity );
	}

	@Override
	public void onPause() 
	{
 		super.onPause();
	}
		
	@Override
	public boolean onNavigationItemSelected(MenuItem item) 
	{
		NavigationHelper.handle( this, item, AppConstants.MEDIA_MENU );
		
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		// Example: with the drawer closed and the filter narrowed, the first back resets the
		// filter to All and refreshes the list and menu. A second back leaves the screen.
		if ((null != drawer) && drawer.open)
			setDrawerOpen(false);
		else if ((this.filter == MediaFilters.Filter.All) ||
				 (this.filter == MediaFilters.Filter.None))
			super.onBackPressed();
		else
		{
			this.filter = MediaFilters.Filter.All;
			this.applyFilter( true );
			// Rebuilds the options menu so it matches the reset filter.
			supportInvalidateOptionsMenu();
		}
	} 

	@Override
	public void init() 
	{
		setFilter( this, MediaFilters.Filter.All );
		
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
}

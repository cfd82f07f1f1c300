/*
 * Shows the media library, opening on the All file category. Back first leaves selection mode,
 * then steps from a narrower category back to All, and only then closes the activity. The activity
 * registers itself as hostActivity before the parent's onCreate runs, checks navigation item 3 on
 * each resume, and hands drawer picks to DownloadUi.
 */
package com.soltevo.android.tdmpro.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.soltevo.android.tdmpro.R;

import app.init.AppInitializer;

import app.download.ui.DownloadUi;

import registry.ActivityRegistry;

import app.tasks.OpenPlayerAction;

import app.ui2.FileActions;

public class TDMMediaLibraryActivity extends OpenPlayerAction {

	@Override
	public final void init() {
	
		initLayout(FileCategory.All);
	}

	@Override
	public final void onBackPressed() {
	
		// Close selection mode if active
		if (adapter != null && adapter.selectionMode) {
			setSelectionMode(false);
			return;
		}

		// Example: Back while viewing a single category resets category to All, reloads the list
		// and rebuilds the options menu. Only from All or None does Back reach the parent.
		if (category != FileCategory.All && category != FileCategory.None) {
			category = FileCategory.All;
			refreshList(true);
			supportInvalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	
	}

	@Override	
	public final void onCreate(Bundle savedInstanceState) {
		
		AppInitializer.init(this);
		created = true;
		
		// This is set before super.onCreate, so it is already in place when the parent's setup
		// runs.
		hostActivity = this;
		super.onCreate(savedInstanceState);
	
		setTitle(R.string.MediaLibrary);
	
	}
	
	@Override
	public final boolean onNavigationItemSelected(MenuItem item) {
		
		Class<?> mainActivityClass = ActivityRegistry.mainActivity;
		DownloadUi.handleNavigationItem(this, item);
		
		// Returning true tells the drawer the pick was handled, whatever DownloadUi did with it.
		return true;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		DownloadUi.setNavigationItemChecked(this, 3);
		FileActions.checkRatePrompt(hostActivity);
	}

}

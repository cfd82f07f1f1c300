/*
 * Runs the download queue screen on top of QueueBaseActivity, adding ad handling, a rebuilt
 * options menu and back navigation to the activity that opened it. initialize starts two queue
 * tasks on their own threads, posts ad loading when ads are on, and posts a delayed start task on
 * the main thread. Every intent that reaches the activity passes through readReferrer, which
 * records the calling activity for back handling. Ad state lives in adView and adDisplayed,
 * exposed through static getters and setters that take the activity as an argument, and the pause,
 * resume and show steps are posted as tasks to the main looper.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import lib.download.core.R;
import lib.download.core.common.AppFlags;
import lib.download.core.common.MenuAction;
import lib.download.core.queue.AdLoadTask;
import lib.download.core.queue.AdPauseTask;
import lib.download.core.queue.AdResumeTask;
import lib.download.core.queue.AdShowTask;
import lib.download.core.queue.DelayedStartTask;
import lib.download.core.queue.QueueInitTask;
import lib.download.core.queue.QueueLoadTask;
import lib.download.core.queue.theme.ThemeHelper;
import lib.download.core.ui.activity.QueueBaseActivity;
import lib.download.core.ui.common.ActivityHelper;
import lib.download.core.ui.settings.Preferences;
import lib.download.core.util.MenuIconHelper;

public class TDMProQueueActivity
	extends QueueBaseActivity {

	/**
	 * Written only by readReferrer, which never stores this class or null, so it holds the last
	 * real caller or stays null.
	 */
	public Class<?> refererActivity;

	/**
	 * Read by showAd so that AdShowTask is posted only while no ad is shown; changed through
	 * setAdDisplayed.
	 */
	public boolean adDisplayed;

	/**
	 * onPause and onResume post their ad tasks only when this holds an AdView; any other view or
	 * null is ignored.
	 */
	public View adView;


	public final Object lock = new Object();


	// Static accessors for the ad view and its state
	public static View getAdView(TDMProQueueActivity activity) {
		return activity.adView;
	}

	public static boolean isAdDisplayed(TDMProQueueActivity activity) {
		return activity.adDisplayed;
	}


	@Override
	public void initialize() {
		// Set before any task starts, because onPrepareOptionsMenu and onResume reach strings and
		// refresh through activityInstance.
		activityInstance = this;

		// The init and load tasks run on two separate threads with no ordering between them.
		new Thread(new QueueInitTask(this)).start();

		new Thread(new QueueLoadTask(this)).start();

		// Ad loading is posted only when ads are enabled, but the delayed start is always posted,
		// to run 1000 ms later on the main thread.
		if(AppFlags.adsEnabled) { new Handler(Looper.getMainLooper()).post(new AdLoadTask(this)); }     			new Handler(Looper.getMainLooper()).postDelayed(new DelayedStartTask(this), 1000);
		String tag = TAG;
	}


	@Override
	public void onBackPressed() {

        // Inside multi-select mode, back only leaves selection; otherwise the preferences pick the
        // action.
        if(queueList == null || ! queueList.multiSelectMode){

            // backToReferrer wins over the other options; with no recorded referrer the press does
            // nothing.
            if(Preferences.backToReferrer){
            	if(refererActivity != null)
            	  ActivityHelper.returnTo(this, refererActivity);
            } else if ( Preferences.moveTaskToBackOnBack ){
				// Sends the whole task to the background without finishing the activity; a failure
				// is only printed.
				try {
					moveTaskToBack(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else {
            	// With neither preference set, the press goes to the back dispatcher's default
            	// handling.
            	String tag = TAG;
            	if (Preferences.moveTaskToBackOnBack)
                   moveTaskToBack(true);
                else
                  mOnBackPressedDispatcher.onBackPressed();
	        }

			return;
         } else exitSelectionMode((Activity) this);

    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The referrer is read and the theme applied before super.onCreate, so both take effect
		// before the base class's own creation steps.
		readReferrer(getIntent());
		ThemeHelper.apply( this , false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		item.getItemId();
		// The event is always reported as handled, whatever the helper does with it.
		ActivityHelper.onNavigationItem(this, item, Preferences.navigationMode);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		/* R E F E R E R */
		readReferrer(intent);
		// The new intent's referrer replaces the stored one only if it passes readReferrer's
		// filters.
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Any exception from the check or the post is swallowed so pausing never fails.
			if(adView != null && adView instanceof com.google.android.gms.ads.AdView) {
				new Handler(Looper.getMainLooper()).post(new AdPauseTask(this));
			}
		} catch (Exception e) {}

	}




	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt on each call, so clearing it first keeps items from piling up.
        menu.clear();
        String suffix = ( " "+activityInstance.getString(R.string.all));
        String ms = activityInstance.getString(R.string.multi_select);
		String auxstring;

		// In selection mode bulk labels end in " " plus the selected string, otherwise in " " plus
		// the all string; cancel thus reads cancel-selected or cancel-all.
		if(Preferences.multiSelectEnabled &&  queueList != null && queueList.multiSelectMode ) {
			ms =  activityInstance.getString(R.string.single_select);
			suffix = ( " "+activityInstance.getString(R.string.selected));
			 auxstring = ( " "+activityInstance.getString(R.string.selected));
		} else {
			auxstring = ( " "+activityInstance.getString(R.string.queue));
		}


		if(AppFlags.debugMenu) {
			android.view.MenuItem item = menu.add(0,  MenuAction.TEST.ordinal(), 0,  "Test");
			item.setIcon(android.R.drawable.ic_menu_compass);
		}

		if(Preferences.webBrowserEnabled && Preferences.webBrowserMenuEnabled) {
			android.view.MenuItem item = menu.add(0, MenuAction.WEB_BROWSER.ordinal() , 0, activityInstance.getString(R.string.webBrowser) );
			item.setIcon(R.drawable.ic_menu_www);
		}

		auxstring = (activityInstance.getString(R.string.start) + "/" + activityInstance.getString(R.string.resume) +" " + activityInstance.getString(R.string.queue) );
		// Each item ID is a MenuAction ordinal, which lets handleMenuItem map the ID back to its
		// action.
		android.view.MenuItem item = menu.add(0, MenuAction.STARTQUEUE.ordinal() , 0, auxstring);
		item.setIcon(android.R.drawable.ic_media_play);

		auxstring = (activityInstance.getString(R.string.pause) +" " + activityInstance.getString(R.string.all));
		item = menu.add(0, MenuAction.PAUSEALL.ordinal() , 0, auxstring);
		item.setIcon(android.R.drawable.ic_media_pause);

		item = menu.add(0,  MenuAction.HELP.ordinal(),0, activityInstance.getString(R.string.help));
		item.setIcon(R.drawable.ic_menu_help);

		item = menu.add(0, MenuAction.ADD.ordinal() , 0, activityInstance.getString(R.string.add_download) );
		item.setIcon(R.drawable.ic_menu_add_file);

		if(Preferences.webPageGrabberEnabled)	{

			auxstring = (activityInstance.getString(R.string.getFilesFromWebPage) );
			item = menu.add(0, MenuAction.ADD_WEBPAGE.ordinal() , 0, auxstring );
			item.setIcon(R.drawable.ic_menu_getall);

		}

		// Clearing completed downloads is offered only outside selection mode.
		if ( queueList != null && ! queueList.multiSelectMode ) {
			auxstring = (activityInstance.getString(R.string.clear) + " " + activityInstance.getString(R.string.completed) );
			item = menu.add(0, MenuAction.REMOVE_COMPLETED.ordinal() , 0, auxstring );
			item.setIcon(R.drawable.ic_menu_remove_yellow);
		};

		// Outside selection mode ms still holds the multi-select label, so this item enters
		// selection.
		if(Preferences.multiSelectEnabled && queueList != null && ! queueList.multiSelectMode ) {
            android.view.MenuItem mi = menu.add(0,  MenuAction.MULTISELECT.ordinal(),0, ms);
			mi.setIcon(R.drawable.ic_menu_checkmark);
		}


		// Actions on the selection all reuse suffix, so they read as acting on the selected items.
		if(queueList != null && queueList.multiSelectMode) {

			item = menu.add(0, MenuAction.SELECTALL.ordinal() , 0, activityInstance.getString(R.string.selectAll));
			item.setIcon(R.drawable.ic_menu_checkmark2);

			auxstring = activityInstance.getString(R.string.cancel) + suffix;
			item = menu.add(0, MenuAction.CANCEL_SELECTED.ordinal() , 0, auxstring);
			item.setIcon(R.drawable.ic_menu_cancel);

			auxstring = activityInstance.getString(R.string.clear) + suffix;
			item = menu.add(0, MenuAction.CLEAR_SELECTED.ordinal() , 0, auxstring);
			item.setIcon(R.drawable.ic_menu_remove_yellow);

			auxstring = activityInstance.getString(R.string.reset) + suffix;
			item = menu.add(0, MenuAction.ENQUEUE_SELECTED.ordinal() , 0, auxstring);
			item.setIcon(R.drawable.ic_menu_refresh2);

			item = menu.add(0, MenuAction.MOVE_SELECTED.ordinal(),0, getString(R.string.Move) + " " + suffix);
			item.setIcon(R.drawable.ic_menu_movefile);
		}


		// Bulk cancel and reset over the whole queue appear only when enabled and outside
		// selection mode.
		if(Preferences.queueBulkActionsEnabled
		   && queueList != null && ! queueList.multiSelectMode) {
			auxstring = (activityInstance.getString(R.string.cancel) + suffix);
			item = menu.add(0, MenuAction.CANCELALL.ordinal() , 0, auxstring);
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		if(Preferences.queueBulkActionsEnabled
		   && queueList != null && ! queueList.multiSelectMode ) {
			auxstring = (activityInstance.getString(R.string.reset) + suffix);
			item = menu.add(0, MenuAction.ENQUEUEALL.ordinal() , 0, auxstring);
			item.setIcon(android.R.drawable.ic_menu_rotate);
		}


		// The first three items added are pinned to the action bar; with fewer items, all of them
		// are.
		for (int i = 0; i < menu.size() && i < 3; i++)
		   menu.getItem(i).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);


		MenuIconHelper.apply(menu, true);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityHelper.onScreenResumed( this , 1) ;
		ActivityHelper.refresh(activityInstance);

		try {
			if(adView != null && adView instanceof com.google.android.gms.ads.AdView) {
				new Handler(Looper.getMainLooper()).post(new AdResumeTask(this));
			}
		} catch (Exception e) { e.printStackTrace(); }

	}


	@Override
	public void showAd(){
		// Nothing is posted when ads are off or an ad is already displayed.
		if(! AppFlags.adsEnabled) return;

		if( adDisplayed ) return;

		new Handler(Looper.getMainLooper()).post(new AdShowTask(this));


	}

	public static View setAdView(TDMProQueueActivity activity, View view) {
		activity.adView = view;
		return view;
	}

	@Override
	public boolean handleMenuItem(MenuItem item) {
		// The ID is used as an index into MenuAction, so an ID outside its ordinals throws before
		// any branch runs.
		MenuAction itemType = MenuAction.values()[item.getItemId()];

		if(item.getItemId() == MenuAction.WEB_BROWSER.ordinal()) {
			ActivityHelper.openWebBrowser(this);

			return true;
		} else if(item.getItemId() == MenuAction.ALT_WEB_BROWSER.ordinal()) {
			ActivityHelper.openWebBrowser(this);

			return true;
		}


		// Every other action is left to the base class.
		return super.handleMenuItem(item);
	}

	/**
	 * Returns the value it stored, so a caller can set and test the flag in one expression.
	 */
	public static boolean setAdDisplayed(TDMProQueueActivity activity, boolean displayed) {
		activity.adDisplayed = displayed;
		return displayed;
	}



	/* R E F E R E R */
	public final void readReferrer(Intent intent){
		/* R E F E R E R */
		if(intent != null
				&& (intent.getCategories() == null
				|| !intent.getCategories().contains( Intent.CATEGORY_LAUNCHER ))){
			// Intents with the launcher category are skipped so that a start from the home screen
			// keeps the earlier referrer; an extra naming this class or missing also leaves the
			// field unchanged.
			Class svalue = (Class) intent.getSerializableExtra( "refererActivity" );
			if( svalue != TDMProQueueActivity.class && svalue != null)
				refererActivity = svalue;
		}
	}

}

/*
 * A download queue screen that adds a browser entry to its options menu and shows a banner in its
 * layout. init queues QueueTask work on asyncRunner and on the main thread. When ads are on,
 * requestAd posts QueueTask 0, and loadBannerAd later builds adView and posts LayoutTask 1 to
 * place it. adRequested lets loadBannerAd build a banner at most once per instance. adView is
 * paused, resumed and destroyed together with the activity.
 */
package com.soltevo.android.tdmpro.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.tdmpro.R;

import app.ads.AdLoadedListener;
import app.ads.AdRequestLoader;
import app.ads.AdRequestLoaderAlt;
import app.ads.AdState;

import app.prefs.FirstRunChecker;

import app.menu.BaseActivity;

import app.browser3.AppContext;

import app.download.DownloadTask2;

import app.init.AppInitializer;

import app.download.ui.DownloadUi;

import registry.ActivityRegistry;

import app.tasks.LayoutTask;
import app.tasks.QueueTask;

import app.thread.MainThread;

import app.ui2.FileActions;

public class TDMQueueActivity extends DownloadQueueActivity {

	public static final int initialFlags = 0;

	/**
	 * loadBannerAd sets this before it builds anything. Once it is true, both requestAd and
	 * loadBannerAd return at once, so no second banner is built.
	 */
	public boolean adRequested = false;

	/**
	 * Holds an AdView, an ImageView or null. The lifecycle methods act on it only when it is an
	 * AdView.
	 */
	public View adView;

	/** Held while the banner is built and attached (LayoutTask 0). */
	public final Object adViewLock = new Object();

	@Override
	public final void init() {

		super.init();

		// Codes 1 and 4 run off the main thread on asyncRunner. Code 2 is posted to the main
		// thread only while ads are enabled.
		asyncRunner.execute(new QueueTask(this, 1));

		asyncRunner.execute(new QueueTask(this, 4));


		if (AdState.enabled) {
			MainThread.post2(new QueueTask(this, 2));
		}
		
		// The 100 ms delay posts this after the work queued above.
		MainThread.postDelayed2(new QueueTask(this, 3), 100);
		
	}

	@Override
	public final boolean handleMenuItem(MenuItem item) {

		// Ids 125 and 168 both open the web browser activity and report the item as handled. Any
		// other id goes to the parent.
		if (item.getItemId() == 125) {

			Intent intent = new Intent(this, ActivityRegistry.webBrowserActivity);
			startActivity(intent);

			return true;
		} if (item.getItemId() == 168) {

			Intent intent = new Intent(this, ActivityRegistry.webBrowserActivity);
			startActivity(intent);

			return true;
		} else {

			return super.handleMenuItem(item);
		}

	}

	@Override
	public final void onBackPressed() {

		// Close selection mode if active
		if (adapter != null && adapter.selectionMode) {
			exitSelectionMode();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		AppInitializer.init(this);
		super.onCreate(savedInstanceState);

	}

	@Override
	public final void onDestroy() {

		// Any exception while destroying the banner is swallowed, so super.onDestroy still runs.
		try {

			if (adView != null) {

				if (adView instanceof AdView) {
					((AdView) adView).destroy();
				}


			}

		} catch (Exception e) {
		}

		super.onDestroy();

	}

	@Override	
	public final boolean onNavigationItemSelected(MenuItem item) {

		Class<?> mainActivityClass = ActivityRegistry.mainActivity;
		DownloadUi.handleNavigationItem(this, item);
		
		return true;
	}
	
	@Override
	public final void onPause() {

		try {
			
			// instanceof is false for null, so this also covers the case where no banner was
			// built.
			if (adView instanceof AdView) ((AdView) adView).pause();
			
		} catch (Exception e) {
		}

		super.onPause();
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is cleared and rebuilt on each call, so items added here do not pile up across
		// calls.
		menu.clear();

		if (ActivityRegistry.webBrowserEnabled) {
			
			menu.add(0, 125, 1, hostActivity.getString(R.string.TurboBrowser))
					.setIcon(R.drawable.ic_menu_www);
		}

		if (ActivityRegistry.webBrowserEnabled) {
			
			menu.add(1, 125, 51, hostActivity.getString(R.string.TurboBrowser))
					.setIcon(R.drawable.ic_menu_www);
		}


		// The parent adds its own items after these. Returning true keeps the menu shown.
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public final void onResume() {

		super.onResume();

		DownloadUi.setNavigationItemChecked(this, 1);
		FileActions.checkRatePrompt(hostActivity);

		try {
			
			
			if (adView instanceof AdView) ((AdView) adView).resume();
			
		} catch (Exception e) {
		}

	}

	public final void loadBannerAd(RelativeLayout bannerLayout) {

		BaseActivity context = this.hostActivity;

		if (!AdState.enabled) {
			return;
		}

		if (adRequested) {
			return;
		}

		// If either version check matches, the method returns before adRequested is set, so a
		// later call checks again.
		if (FirstRunChecker.checkVersion(this.hostActivity, "v1.4")) {
			return;
		} else if (FirstRunChecker.checkVersion(this.hostActivity, "v1.3")) {
			return;
		}


		// This is set before the banner is built, so a call that arrives while this one is still
		// running returns early.
		adRequested = true;

		// adView is replaced only when AdState.retryCount is 1. Otherwise the existing adView,
		// possibly null, is what LayoutTask 1 receives.
		if (AdState.retryCount == 1) {

			String unitId = AdState.adUnitId;

			int retryCount = AdState.retryCount;


			AdSize adSize = AdSize.BANNER;

			AdState.adSize = adSize;

			if (retryCount == 6) {

				// custom image instead of an ad network banner
				ImageView imageAd = new ImageView(context);
				adView = imageAd;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AdState.autoHeight, AdState.defaultHeight);

				params.gravity = Gravity.CENTER_HORIZONTAL;

				imageAd.setLayoutParams(params);

				imageAd.setImageResource(R.drawable.custom_ad_view);
			} else if (retryCount == 1) {

				AdView view = new AdView(context);

				view.setAdSize(adSize);
				view.setAdUnitId(unitId);

				AdRequest.Builder reqBuilder = new AdRequest.Builder();

				// The request is posted at once unless AdState.pending is set. In that case a
				// different loader is posted 100 ms later instead.
				if (!AdState.pending) {
					MainThread.post2(new AdRequestLoader(context, reqBuilder, view));
				} else {
					MainThread.postDelayed2(new AdRequestLoaderAlt(context, reqBuilder, view), 100);
				}

				view.setAdListener(new AdLoadedListener(view, context));

				adView = view;
			} else {

				adView = null;
			}

		}

		// This is posted whether or not a banner was built above.
		MainThread.post2(new LayoutTask(this, bannerLayout, 1));
	}

	/**
	 * Uses the same enabled and adRequested checks as loadBannerAd, then posts QueueTask 0 to the
	 * main thread. It does not set adRequested itself.
	 */
	public final void requestAd() {

		if (!AdState.enabled) {
			return;
		}

		if (adRequested) {
			return;
		}

		MainThread.post2(new QueueTask(this, 0));

	}

	/**
	 * The work init leaves for after the first frame (QueueTask 3): the banner request.
	 */
	public final void runPendingTasks() {
		requestAd();
	}

	/**
	 * Runs on the executor from LayoutTask 0, under adViewLock, once the ad layout is visible:
	 * builds the banner and posts it into the layout.
	 */
	public final void attachAdView(RelativeLayout bannerLayout) {
		loadBannerAd(bannerLayout);
	}

	@Override
	public final void openSite(BaseActivity hostActivity, DownloadTask2 download) {

		// The page the download came from goes through the static pendingUrl, not the intent; the
		// browser's openPendingTab opens it and clears it.
		AppContext.pendingUrl = download.info.fileName;

		Intent browserIntent = null;
		Bundle extras = null;

		// The intent carries only the fromExternal extra, set to false.
		browserIntent = new Intent(hostActivity, ActivityRegistry.webBrowserActivity);
		extras = new Bundle();
		extras.putBoolean("fromExternal", false);
		browserIntent.putExtras(extras);
		hostActivity.startActivity(browserIntent);
	}

	
}

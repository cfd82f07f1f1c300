/*
 * The download dialog activity for the pro app, filling in the hooks that BaseDownloadActivity
 * calls. bindViews looks up the inherited view fields and shows or hides controls by configuration
 * and API level. When the max-chunks option applies, it starts a worker thread that computes the
 * chunk limit and posts the result back to the UI thread. setupAdView adds the inherited ad view
 * only when ads are enabled and an ad id is set. onCreate records the prior current activity and
 * initializes ProConfig before the base setup runs.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.common.LayoutConfig;
import com.soltevo.android.td.core.DownloadConfig;
import com.soltevo.android.td.core.DownloadUtils;
import com.soltevo.android.td.ui.BaseDownloadActivity;
import com.soltevo.android.tdmpro.config.ProConfig;
import com.soltevo.android.tdmpro.config.TDMProSettings;
import com.soltevo.android.utils.OkySpinner;

public class TDMProDownloadTurboActivity extends BaseDownloadActivity {

	private boolean adShown;
	public static Activity previousActivity;
	
	@Override
	public final void registerCurrent() {
		currentActivity=this;
	}
	
	@Override
	public final void bindViews(ViewContainer vr) {
		urlPathText= (EditText) vr.findViewById(R.id.urlpath);
		settingsButton = (ImageButton) vr.findViewById(R.id.settings);
		localPathText = (EditText) vr.findViewById(R.id.localpath);
		browseButton = (ImageButton) vr.findViewById(R.id.browse);
		dontShowAgainLabel = (TextView) vr.findViewById(R.id.dontshowagainstr);
		if (!DownloadConfig.showDontShowAgain) {
			dontShowAgainLabel.setVisibility(View.GONE);
		}
		dontShowAgainCheck = (CheckBox) vr.findViewById(R.id.dontshowagain);
		if (!DownloadConfig.showDontShowAgain) {
			dontShowAgainCheck.setVisibility(View.GONE);
		}
		
		networkLabel = (TextView) vr.findViewById(R.id.networkStr);
		networkSpinner = (OkySpinner) vr.findViewById(R.id.networkOption);

		networkLayout = (LinearLayout) vr.findViewById(R.id.networkLayout);
    	// The network option row is only made visible on API 21 and above; below that it keeps the
    	// visibility set in the layout.
    	if (Build.VERSION.SDK_INT >= 21) {
   			networkLayout.setVisibility(View.VISIBLE);
    	}
    	
		sizeLabel = (TextView) vr.findViewById(R.id.sizestr);
		okButton = (Button) vr.findViewById(R.id.OK);
		cancelButton = (Button) vr.findViewById(R.id.CANCEL);
		progressBar= (ProgressBar) vr.findViewById(R.id.progressBar);
		if (progressVisible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		
		// The chunk label and button are only bound in this case, and only then is the background
		// lookup started.
		if (DownloadConfig.showMaxChunks && !AppSettings.hideMaxChunks) {
			maxChunksLabel = (TextView) vr.findViewById(R.id.downloadchunksmaxstr);
			connectionsButton= (ImageButton) vr.findViewById(R.id.conns);
			// the maximum chunk count is looked up in the background
			Thread t= new Thread(new ChunkCountTask(this));
			t.start();
		}
		
	}
	
	@Override
	public final void saveDontShowPreference(boolean b) {
		// The flag is stored inverted: checking "don't show again" (b true) saves showDialog as
		// false.
		TDMProSettings.setShowDialog(currentActivity, !b);
	}


	@Override
	public final void setupAdView(ViewContainer vr) {
				
        		// Requires ads enabled and a non-null, non-empty ad id; otherwise adShown stays
        		// false and no ad view is attached.
        		if (DownloadConfig.adsEnabled && AppSettings.adId!=null && !AppSettings.adId.equals("")) {
        		    	adLayout = (RelativeLayout) vr.findViewById(R.id.adviewlayout);
					RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutConfig.adHeight);
					// CENTER_HORIZONTAL is a boolean rule, so any non-zero subject turns it on;
					// the layout's id is used as that value.
					l.addRule(RelativeLayout.CENTER_HORIZONTAL, adLayout.getId());
					adLayout.addView(adView, l);
					adShown = true;
	        		}			

	}


	
	/**
	 * Runs on a worker thread, so the possibly slow DownloadUtils.getMaxChunks call stays off the
	 * UI thread; only the resulting count is handed back.
	 */
	private final class ChunkCountTask implements Runnable {
		final TDMProDownloadTurboActivity activity;
			
				public ChunkCountTask(TDMProDownloadTurboActivity activity) {
					super();
					this.activity = activity;
				}
	
				@Override
				public final void run() {
							int n=DownloadUtils.getMaxChunks(activity.currentActivity);
					activity.runOnUiThread(new ChunkCountUpdater(this,n));
				}
	
			}
		/**
		 * Carries the count from the worker to the UI thread; its run method is only queued
		 * through runOnUiThread.
		 */
		private final class ChunkCountUpdater implements Runnable {
			final ChunkCountTask t;
			final int n;
			
					public ChunkCountUpdater(ChunkCountTask t, int n) {
							this.t = t;
							this.n=n;
					}
	
					@Override
					public final void run() {
							t.activity.setMaxChunks(n);
					}
	
			}	


	
	@Override
	public final Intent getFileManagerIntent() {
		return new Intent(this, TDMProDirectoryFileManagerActivity.class);
    }
    
    @Override
	public final Intent getAlternateIntent() {
		return new Intent(getBaseContext(), DownloadConfig.alternateActivityClass);
    }
	
	
		/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
			// The previous value is saved before it is overwritten, and ProConfig is initialized
			// before super.onCreate, so configuration is in place before the base setup.
			previousActivity=currentActivity;
	        currentActivity=this;
	        ProConfig.initialize(currentActivity, true);
	        super.onCreate(savedInstanceState);
    }


}

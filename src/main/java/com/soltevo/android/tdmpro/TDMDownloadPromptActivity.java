/*
 * Fills in the download prompt dialog that the base class supplies. It binds the base class's view
 * fields to the dialog's views and hides options that app config turns off. It shows the network
 * choice only when the device has a mobile network, and adds the ad view when ads are on and an ad
 * unit id is set. onCreate binds activity and applies the theme before the base onCreate, so the
 * setup code that follows can use activity.
 */
package com.soltevo.android.tdmpro;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.core.activities.ConnectionsLoader;
import app.common.core.activities.theme.ThemeUtils;
import app.common.core.ui.prefs.UiPrefs;
import app.common.core.ui.screens.BaseDownloadPromptActivity;

import com.soltevo.android.utils.OkySpinner;

public class TDMDownloadPromptActivity extends BaseDownloadPromptActivity
{
	
	@Override
	public Intent createMainIntent()
	{
		// The target class is read from shared state at call time, so the intent opens whichever
		// main activity is registered there.
		Intent i= new Intent(getBaseContext(),app.common.core.data.store.SharedState.mainActivityClass);
		return i;
	}
	
	/**
	 * Hook called as the last step of setupViews; it does nothing here.
	 */
	public void onPromptShown()
	{
	}
	
	@Override
	public void setupAdView(PromptDialog pg) {
		if (app.common.core.ui.prefs.AppConfig.adsEnabled)
		{
			// Both a null and an empty ad unit id skip the ad. Otherwise the base class's adView
			// is centered in the ad layout at FlavorOptions.adHeight.
			if (config.adUnitId!=null && !config.adUnitId.equals(""))
			{
				adLayout = (RelativeLayout) pg.findViewById(R.id.adviewlayout);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						app.common.core.flavor.FlavorOptions.adHeight);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, adLayout.getId());
				adLayout.addView(adView, params);
			}
		}
	}
	
	@Override
	public void setupViews(PromptDialog pg)
	{
		// Each cast assumes the dialog layout uses these view types; a different type would throw
		// ClassCastException.
		LinearLayout ll= (LinearLayout) pg.findViewById(R.id.dialog);
		ll.setBackgroundResource(R.drawable.toolbar_origin_view_background);

		urlField= (EditText) pg.findViewById(R.id.urlpath);
		urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		settingsButton= (ImageButton) pg.findViewById(R.id.settings);
		
		localPathField= (EditText) pg.findViewById(R.id.localpath);
		localPathField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		browseButton= (ImageButton) pg.findViewById(R.id.browse);
		
		dontShowAgainLabel= (TextView) pg.findViewById(R.id.dontshowagainstr);
		// The label and the checkbox are hidden separately under the same flag, so both disappear
		// together.
		if (!app.common.core.ui.prefs.AppConfig.showDontShowAgain)
		{
			dontShowAgainLabel.setVisibility(View.GONE);
		}
		
		dontShowAgainCheck= (CheckBox) pg.findViewById(R.id.dontshowagain);
		if (!app.common.core.ui.prefs.AppConfig.showDontShowAgain)
		{
			dontShowAgainCheck.setVisibility(View.GONE);
		}

		networkLabel= (TextView) pg.findViewById(R.id.networkStr);

		networkSpinner= (OkySpinner) pg.findViewById(R.id.networkOption);

		networkLayout= (LinearLayout) pg.findViewById(R.id.networkLayout);

		int version= android.os.Build.VERSION.SDK_INT;

        // This relies on activity, which onCreate sets through bindActivity before the base
        // onCreate runs.
        boolean isMobile= UiPrefs.hasMobileNetwork(activity);

        if (isMobile)
        {
            networkLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            networkLayout.setVisibility(View.GONE);
        }

		sizeLabel= (TextView) pg.findViewById(R.id.sizestr);
		
		okButton= (Button) pg.findViewById(R.id.OK);
		
		cancelButton= (Button) pg.findViewById(R.id.CANCEL);
		
		progressBar= (ProgressBar) pg.findViewById(R.id.progressBar);
		
		// showProgress is set in the base class and decides whether the spinner appears.
		if (showProgress)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.GONE);
		}
		
		// The connections controls are bound only when the option is enabled in config and not
		// locked. ConnectionsLoader then runs on a new background thread with this activity.
		if (app.common.core.ui.prefs.AppConfig.connectionsOptionEnabled && !config.connectionsLocked)
		{
			maxChunksLabel = (TextView) pg.findViewById(R.id.downloadchunksmaxstr);
			connectionsButton = (ImageButton) pg.findViewById(R.id.conns);
			Thread thread=new Thread(new ConnectionsLoader(this));
	    	thread.start();
		}

		// Runs only after every view field above has been bound.
		onPromptShown();
		
	}

    @Override
    public void bindActivity() {
        TDMDownloadPromptActivity.this.activity=this;
    }



	@Override
	public void setExpertMode(boolean expert) {
		// Expert mode is stored inverted, as the basic-prompt preference.
		UiPrefs.setBasicPrompt(activity, !expert);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: activity must be set before ThemeUtils.apply uses it, and the theme
		// must be applied before the base onCreate creates views.
		bindActivity();
    	ThemeUtils.apply(activity, false);
        super.onCreate(savedInstanceState);
	}

}

/*
 * The top settings menu. It binds a click handler to each category key and drops the web browser
 * category when the browser is disabled. Opening the web browser settings page leads to a
 * browser-specific activity, while every other page opens the general settings activity.
 */
package com.soltevo.android.tdmpro.main;

import app.ui.SettingsActivity2;
import app.ui.SettingsFragment;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.soltevo.android.tdmpro.R;

import app.tasks.WebBrowserPrefs;

import registry.ActivityRegistry;

import config.AppConfig;

import app.init.AppInitializer;

public class TDMSettingsMainActivity extends SettingsActivity2 {


	@Override
	public final void onCreate(Bundle savedInstanceState) {

		AppInitializer.init(this);
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public final void addPreferenceCategories() {

		preferences.bindCategoryClick("speedOptPrefCat");
		preferences.bindCategoryClick("networkPrefCat");
		preferences.bindCategoryClick("backgroundPrefCat");
		preferences.bindCategoryClick("autoRetryPrefCat");
		
		// The browser category is bound only when the browser is enabled. This mirrors
		// removeDebugCategory, which removes that category otherwise.
		if (ActivityRegistry.webBrowserEnabled) preferences.bindCategoryClick("webbrowserPrefCat");
		
		preferences.bindCategoryClick("userInterfaceCatPref");
		preferences.bindCategoryClick("thumbnailsPrefCat");
		preferences.bindCategoryClick("webpagePrefCat");
		preferences.bindCategoryClick("notificationsPrefCat");
		preferences.bindCategoryClick("filesPrefCat");
		
		preferences.bindCategoryClick("servicePrefCat");
	
}

	
	@Override
	public final SettingsFragment createPreferences() {

		// Each call returns a new WebBrowserPrefs instance.
		return new WebBrowserPrefs();
	}

	
	
	@Override
	public final Class<?> getActivityClass(int page) {

		switch(page) {

			// Example: R.xml.settings_webbrowser maps to AppConfig.browserSettingsActivity, and
			// any other page id maps to ActivityRegistry.settingsActivity.
			case R.xml.settings_webbrowser:
				return AppConfig.browserSettingsActivity;
		}

		return ActivityRegistry.settingsActivity;
	}


	@Override
	public final void removeDebugCategory() {
	
		if (!ActivityRegistry.webBrowserEnabled) { 

			PreferenceCategory settingRootCategory = (PreferenceCategory) preferences.findPreference("settinsCategoriesPrefCat");
			Preference removePref = preferences.findPreference("webbrowserPrefCat");
			
			// Either preference may be absent, so both are checked before removal. The parent's
			// removeDebugCategory runs in every case afterward.
			if (settingRootCategory != null && removePref != null) {
				settingRootCategory.removePreference(removePref);
			}
		}

		super.removeDebugCategory();
	}
	
}

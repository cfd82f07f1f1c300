/*
 * Pushes three current values (speed format, connection timeout and notification lockscreen
 * visibility) into the shared static preferenceFragment. Each value goes through a runnable run on
 * that fragment's settings activity executor. onSettingsLoaded runs all three, while
 * setCurrentDirectory runs only the one whose preference key it receives. updateSummary,
 * refreshPreferences, onSettingsSaved and showSettingsDialog do nothing in this class.
 */
package com.soltevo.android.tdmpro.main;

import app.ui.ConnTimeoutRunnable;
import app.ui.NetworkSettingsFragment;
import app.ui.NotifLockRunnable;
import app.ui.SettingsActivity;
import app.ui.SpeedFormatRunnable;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.settings.Settings2;

import app.preferences.Preferences;

import app.init.AppInitializer;

public class TDMSettingsActivity extends SettingsActivity {

	@Override
	public final void setCurrentDirectory(String preference) {

		// A String switch throws NullPointerException on a null key, and unmatched keys fall to
		// default and do nothing. Example: "connTimeoutIntervalPref" reads
		// Settings2.getConnTimeoutInterval() and queues a ConnTimeoutRunnable carrying that value.
		switch(preference) {
			
			case "speedFormatPref": {
				// Each case goes through the static preferenceFragment, so it must already be set
				// when a key arrives here.
				NetworkSettingsFragment fragment = SettingsActivity.preferenceFragment;
				int speedFormat = Settings2.getSpeedFormat();
				fragment.getSettingsActivity().executor.execute(new SpeedFormatRunnable(fragment, speedFormat));
			break;
			}
			case "connTimeoutIntervalPref": {
				NetworkSettingsFragment fragment = SettingsActivity.preferenceFragment;
				int connTimeout = Settings2.getConnTimeoutInterval();
				fragment.getSettingsActivity().executor.execute(new ConnTimeoutRunnable(fragment, connTimeout));
			break;
			}
			case "notifLockscreenVisibilityPref": {
				NetworkSettingsFragment fragment = SettingsActivity.preferenceFragment;
				int visibility = Preferences.getNotifLockscreenVisibility();
				fragment.getSettingsActivity().executor.execute(new NotifLockRunnable(fragment, visibility));
			break;
			}
			default:
			break;
		}
	
		return;
	}

	@Override
	public final void updateSummary() {
	}

	@Override
	public final void onSettingsLoaded() {
	
		// This follows the same order as the switch above: speed format, then timeout, then
		// lockscreen visibility, each as its own executor task.
		NetworkSettingsFragment speedFragment = SettingsActivity.preferenceFragment;
		int speedFormat = Settings2.getSpeedFormat();
		speedFragment.getSettingsActivity().executor.execute(new SpeedFormatRunnable(speedFragment, speedFormat));

		NetworkSettingsFragment timeoutFragment = SettingsActivity.preferenceFragment;
		int connTimeout = Settings2.getConnTimeoutInterval();
		timeoutFragment.getSettingsActivity().executor.execute(new ConnTimeoutRunnable(timeoutFragment, connTimeout));
		
		NetworkSettingsFragment notifFragment = SettingsActivity.preferenceFragment;
		int visibility = Preferences.getNotifLockscreenVisibility();
		notifFragment.getSettingsActivity().executor.execute(new NotifLockRunnable(notifFragment, visibility));

	}

	@Override
	public final void refreshPreferences() {
		
		return;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		AppInitializer.init(this);

		super.onCreate(savedInstanceState);

	}

	@Override
	public final void onSettingsSaved() {

	}

	@Override
	public final void addPreference(PreferenceFragmentCompat fragment, int page, String pageKey) {

		// Inflates the given XML page, rooted at pageKey, as the fragment's preference screen.
		fragment.setPreferencesFromResource(page, pageKey);
	}

	@Override
	public final void showSettingsDialog() {
	}


}

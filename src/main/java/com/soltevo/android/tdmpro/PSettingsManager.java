/*
 * Settings screen whose preferences load from the settings XML resource.
 */
package com.soltevo.android.tdmpro;

public class PSettingsManager extends SettingsManager  {

	@Override
	public final void loadPreferences() {
		addPreferencesFromResource(R.xml.settings);

	}

}

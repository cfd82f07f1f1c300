/*
 * Top-level settings menu. onCreate stores this activity and the main preference XML in static
 * fields of SettingsMainActivityBase before calling super.onCreate. addCategories adds the
 * category entries by key in a fixed order, and adds the web-browser and debug entries only when
 * their DownloadConfig flags are set. removeHiddenCategories takes those same two entries out of
 * the settinsCategoriesPrefCat group when the flags are off, so a flag turned off hides its entry
 * even if the XML declares it.
 */
package com.soltevo.android.tdmpro.config;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import lib.common.core.download.settings.DownloadConfig;
import lib.common.core.download.settings.SettingsMainActivityBase;
import lib.common.core.startup.helper.AppStartup;

import com.soltevo.android.tdmpro.R;

public class TDMProSettingsMain extends SettingsMainActivityBase
{
    @Override
    public void onCreate(Bundle a_savedInstanceState)
    {
        // Both static fields are assigned before super.onCreate, so they already hold this
        // activity and R.xml.settings_main while the base class is being created.
        SettingsMainActivityBase.activity = this;
        AppStartup.init(SettingsMainActivityBase.activity, false);

        SettingsMainActivityBase.mainPreferencesResId = R.xml.settings_main;
        super.onCreate(a_savedInstanceState);
    }

    @Override
    public void addCategories()
    {
        // Categories are added in call order: speed options first, service last, and debug after
        // service when it is enabled.
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("speedOptPrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("networkPrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("backgroundPrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("autoRetryPrefCat");

        // Gated by the same flag that removeHiddenCategories checks.
        if (DownloadConfig.webBrowserEnabled) {SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("webbrowserPrefCat"); }

        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("userInterfaceCatPref");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("thumbnailsPrefCat");

        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("webpagePrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("notificationsPrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("filesPrefCat");
        SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("servicePrefCat");
        if (DownloadConfig.debugEnabled)
            SettingsMainActivityBase.mainFragment.addPreferencesFromResourceS("debugPrefCat");
    }

    @Override
    public void removeHiddenCategories() {
        if (!DownloadConfig.webBrowserEnabled)
        {
            // A removal needs both the group and the entry; if either lookup returns null, nothing
            // is removed. The cast requires the group to be a PreferenceCategory.
            PreferenceCategory lcCategory = (PreferenceCategory)SettingsMainActivityBase.mainFragment.findPreference("settinsCategoriesPrefCat");
            Preference lcweb = SettingsMainActivityBase.mainFragment.findPreference("webbrowserPrefCat");
            if (  (lcCategory != null) && (lcweb != null) )
            {
                lcCategory.removePreference(lcweb);
            }
        }

        if (!DownloadConfig.debugEnabled)
        {
            // Same removal for the debug entry; the group is looked up again, independent of the
            // web-browser step.
            PreferenceCategory lcCategory = (PreferenceCategory)SettingsMainActivityBase.mainFragment.findPreference("settinsCategoriesPrefCat");
            Preference lcweb = SettingsMainActivityBase.mainFragment.findPreference("debugPrefCat");
            if (  (lcCategory != null) && (lcweb != null) )
            {
                lcCategory.removePreference(lcweb);
            }
        }
    }
}

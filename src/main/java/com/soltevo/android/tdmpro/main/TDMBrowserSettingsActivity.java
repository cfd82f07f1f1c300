/*
 * Browser settings screen that fills in preference summaries and reacts to changed settings.
 * updateSettings reads the stored home page, user agent, toolbar layout and search engine, and
 * posts a summary update for each of these preferences that the fragment contains.
 * onSettingChanged repeats the matching update for a single key and raises static flags such as
 * cookiesChanged, toolbarChanged or needsRefresh on other classes. applySettings empties the cache
 * directory and the shared icon cache, then shows a toast.
 */
package com.soltevo.android.tdmpro.main;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.browser.BaseBrowserActivity;
import app.browser.HomepageHintClickListener;
import app.browser.SettingsActivity;
import app.browser.SummaryUpdateRunnable;
import app.browser.PreferenceSummaryRunnable;
import app.browser.ToolbarLayoutSummaryRunnable;
import app.browser.UserAgentSummaryRunnable;
import app.browser3.AppContext;

import app.util2.DownloadManager;

import app.init.AppInitializer;

import history.AppServices;

import icons.IconHelper;

import app.settings2.PreferenceStore;

import toast.ToastHelper;

import java.io.File;

public class TDMBrowserSettingsActivity
        extends SettingsActivity {

    @Override
    public void applySettings() {

        // Any exception while removing the cache directory is ignored, so the icon cache is still
        // cleared afterwards.
        try {
            File cache = getCacheDir();
            if((cache != null) && cache.isDirectory()) {
                DownloadManager.deleteRecursive(cache);
            }
        } catch (Exception ignore) {

        }

        IconHelper.blankIcon.deleteCacheFiles();
        ToastHelper.showCenterShort(this, getResources().getString(com.soltevo.android.tdmpro.R.string.cacheCleared));
    }

    @Override
    public void refreshSettings() {
        // Only shows the cookies-cleared toast; no stored state is changed here.
        ToastHelper.showCenterShort(this, getResources().getString(com.soltevo.android.tdmpro.R.string.cookiesCleared));
    }

    @Override
    public void updateSettings() {
        PreferenceFragmentCompat settingsFragment = this.settingsFragment;
        int pos;
        Preference preference;
        String homePage = PreferenceStore.getHomePage();
        // findPreference returns null when the fragment has no preference with that key, so each
        // missing preference is skipped.
        preference = settingsFragment.findPreference("homePagePref");
        if (preference != null) {
            // The summary change is posted to the UI thread, while the click listener is set right
            // away.
            runOnUiThread(new SummaryUpdateRunnable(preference, homePage));
            preference.setOnPreferenceClickListener(new HomepageHintClickListener(this));
        }
        // pos is reused in turn for the user agent, toolbar layout and search engine indexes.
        pos = PreferenceStore.getUserAgent();
        preference = settingsFragment.findPreference("userAgentPref");
        if (preference != null) {
            runOnUiThread(new UserAgentSummaryRunnable(this, pos, preference));
        }
        pos = PreferenceStore.getToolbarLayoutMode();
        preference = settingsFragment.findPreference("toolbarLayoutModePref");
        if (preference != null) {
            runOnUiThread(new ToolbarLayoutSummaryRunnable(this, pos, preference));
        }
        pos = PreferenceStore.getSearchEngine();
        String searchEngine = android.support.v4.media.b_2.j(pos);
        preference = settingsFragment.findPreference("searchEnginePref");
        if (preference != null) {
            runOnUiThread(new PreferenceSummaryRunnable(preference, searchEngine));
        }
    }

    @Override
    public void onSettingChanged(String key) {
        String value;
        Preference preference;
        // Keys not listed here are ignored.
        switch(key) {
            case "blockManagerPref":
                BaseBrowserActivity.needsRefresh = true;
                break;
            // Each of these keys only sets AppContext.cookiesChanged; nothing else is updated for
            // them.
            case "enableThirdPartyCookiesPref":
            case "javasPref":
            case "noPopupsPref":
            case "enableCookiesPref":
            case "cookieAndTrackingPolicyPref":
            case "blockImagesPref":
                AppContext.cookiesChanged = true;
                break;
            // A toolbar change both refreshes the summary and sets toolbarChanged.
            case "toolbarLayoutModePref": {
                int mode = PreferenceStore.getToolbarLayoutMode();
                preference = this.settingsFragment.findPreference("toolbarLayoutModePref");
                if (preference != null) {
                    runOnUiThread(new ToolbarLayoutSummaryRunnable(this, mode, preference));
                }
                AppContext.toolbarChanged = true;
                break;
            }
            case "userAgentPref": {
                int index = PreferenceStore.getUserAgent();
                preference = this.settingsFragment.findPreference("userAgentPref");
                if (preference != null) {
                    runOnUiThread(new UserAgentSummaryRunnable(this, index, preference));
                }
                break;
            }
            case "homePagePref":
                value = PreferenceStore.getHomePage();
                preference = this.settingsFragment.findPreference("homePagePref");
                if (preference != null) {
                    runOnUiThread(new SummaryUpdateRunnable(preference, value));
                    preference.setOnPreferenceClickListener(new HomepageHintClickListener(this));
                }
                break;
            case "searchEnginePref": {
                // The new engine index is passed to AppServices before its summary is refreshed.
                int pos = PreferenceStore.getSearchEngine();
                AppServices.instance.setSearchEngine(pos);
                String searchEngine = android.support.v4.media.b_2.j(pos);
                preference = this.settingsFragment.findPreference("searchEnginePref");
                if (preference != null) {
                    runOnUiThread(new PreferenceSummaryRunnable(preference, searchEngine));
                }
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.init(this);
        super.onCreate(savedInstanceState);
    }
}

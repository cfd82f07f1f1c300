/*
 * Settings activity that runs app startup before the base activity is created, then applies single
 * preference changes to live objects: the shared WebBrowserBase instance, the DownloadConfig
 * multi-IPv flag and the settings fragment's home page. Every browser action (cookie policy,
 * JavaScript, popups, image blocking, clearing cache, cookies and history) first checks that a
 * browser instance exists. When no browser has been created, a change only updates the stored
 * preference. The preference screen in use is identified by preferencesResId.
 */
package com.soltevo.android.tdmpro.config;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import lib.common.core.browser.WebBrowserBase;
import lib.common.core.download.settings.DownloadConfig;
import lib.common.core.download.settings.SettingsActivityBase;
import lib.common.core.startup.helper.AppStartup;
import lib.common.core.ui.BrowserActivity;
import lib.common.core.web.prefs.WebPrefs;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.TDMWebBrowserGecko;

public class TDMProSettings extends SettingsActivityBase
{
    @Override
    public void onCreate(Bundle a_savedInstanceState)
    {
        // Startup runs before super.onCreate, so its state is in place while the base activity is
        // created.
        AppStartup.init(this, false);
        super.onCreate(a_savedInstanceState);
    }

    @Override
    public void notifyPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the web-browser screen raises BrowserActivity.settingsChanged; changes on any other
        // screen leave the flag as it is.
        if (preferencesResId == R.xml.settings_webbrowser)
            BrowserActivity.settingsChanged = true;
    }

    @Override
    public void onPreferencesCreated(PreferenceFragmentCompat fragment, String key) {

    }

    @Override
    public void loadPreferences(PreferenceFragmentCompat fragment, int resourse, String key) {
        fragment.setPreferencesFromResource(resourse, key);
    }

    @Override
    public void applyPreferenceChange(SharedPreferences prefs, String key)
    {
        // Each key maps to one action, and unknown keys do nothing. The key must be non-null,
        // because equals is called on it.
        if (key.equals("homePagePref")) { SettingsActivityBase.settingsFragment.updateHomePage(WebPrefs.getHomePage(this)); }
        else if (key.equals("cookieAndTrackingPolicyPref")) {
            // The policy is stored as a string and defaults to "1" when absent; a stored value
            // that is not a number makes parseInt throw NumberFormatException.
            int lcPolicyInt = Integer.parseInt(prefs.getString("cookieAndTrackingPolicyPref", "1"));
            if (WebBrowserBase.instance != null) {
                WebBrowserBase.instance.setCookiePolicy(lcPolicyInt);
            }
        }
        else if (key.equals("javasPref")) {
            boolean lcJavas = prefs.getBoolean("javasPref", true);
            if (WebBrowserBase.instance != null) {
                WebBrowserBase.instance.setJavascriptEnabled(lcJavas);
            }
        }
        else if (key.equals("noPopupsPref")) {
            // The stored flag means popups are blocked, so it is inverted: true gives
            // setPopupsAllowed(false).
            boolean lcNoPopups = prefs.getBoolean("noPopupsPref", true);
            if (WebBrowserBase.instance != null) {
                WebBrowserBase.instance.setPopupsAllowed(!lcNoPopups);
            }
        }
        else if (key.equals("blockImagesPref")) {
            // This branch requires the shared instance to be a TDMWebBrowserGecko, because of the
            // cast; clearCache, clearCookies and clearHistory have the same requirement.
            if (WebBrowserBase.instance != null) {
                ((TDMWebBrowserGecko) WebBrowserBase.instance).configureBlockers();
            }
        }
        else if (key.equals("enableMultiIPVPref"))
        {
            // The flag is read through SettingsActivityBase.isMultiIpvEnabled, not from prefs, and
            // copied into the static DownloadConfig field.
            DownloadConfig.multiIpvEnabled = SettingsActivityBase.isMultiIpvEnabled(this);
        }
    }

    @Override
    public void refreshHomePage()
    {
        SettingsActivityBase.settingsFragment.updateHomePage(WebPrefs.getHomePage(this));
    }

    @Override
    public void clearCache()
    {
    	if (WebBrowserBase.instance != null)
    	{
    		((TDMWebBrowserGecko)WebBrowserBase.instance).clearCacheFiles();
    	}
    }

    @Override
    public void clearCookies()
    {
    	if (WebBrowserBase.instance != null)
    	{
    		((TDMWebBrowserGecko)WebBrowserBase.instance).clearCookieFiles();
    	}
    }

    @Override
    public void clearHistory() {
        // BrowserActivity history is cleared even when no browser exists; the browser's search
        // history is cleared only when an instance is present.
        BrowserActivity.clearHistory(this);
        if (WebBrowserBase.instance != null) {
            ((TDMWebBrowserGecko)WebBrowserBase.instance).clearHistorySearch();
        }
    }

}

/*
 * Click handler for three clearing preferences in the settings fragment, picked by the action
 * fixed at construction: 0 history, 1 cache, any other value cookies. Each branch first checks
 * that the fragment has a host activity; without one nothing is cleared, but true is still
 * returned. Action 0 deletes all history rows. Action 1 clears WebView caches, forms, SSL and
 * certificate choices, the app cache directory, saved credentials, WebView database files and web
 * storage, then calls applySettings. The last branch removes session and all other cookies plus
 * web storage, then calls refreshSettings.
 */
package app.browser;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.preference.Preference;

import app.network.WebCookieStore;
import app.store.HistoryDb;
import toast.ToastHelper;
import app.util2.DownloadManager;
import app.video.MaintenanceTask;
import app.webview.Defaults;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.io.File;

    public final class PreferenceClearClickListener implements Preference.OnPreferenceClickListener {
        public final int action;
        public final SettingsFragment owner;

        public PreferenceClearClickListener(SettingsFragment settingsFragment, int i) {
            this.action = i;
            this.owner = settingsFragment;
        }

        @Override // androidx.preference.Preference.OnPreferenceClickListener
        public final boolean onPreferenceClick(Preference preference) {
            int i = this.action;
            SettingsFragment settingsFragment = this.owner;
            switch (i) {
                case 0:
                    int i2 = SettingsFragment.SETTINGS_ID;
                    if (settingsFragment.getSettingsActivity() != null) {
                        int i3 = SettingsActivity.SETTINGS_ID;
                        HistoryDb historyDb = HistoryDb.getInstance(OkyApplication.instance);
                        // Locking HistoryDb keeps this delete from overlapping other blocks that
                        // lock the same instance. A thrown exception is ignored and the toast
                        // still appears.
                        synchronized (historyDb) {
                            try {
                                historyDb.database.delete("history", null, null);
                            } catch (Exception e) {
                            }
                        }
                        ToastHelper.showCenterLong(OkyApplication.instance, OkyApplication.instance.getString(R.string.historyCleared));
                    }
                    return true;
                case 1:
                    int i4 = SettingsFragment.SETTINGS_ID;
                    if (settingsFragment.getSettingsActivity() != null) {
                        Context settingsActivity = settingsFragment.getSettingsActivity();
                        int i6 = Defaults.ZERO;
                        // A throwaway WebView is built to reach the per-instance clear methods.
                        // clearCache(true) also removes the on-disk cache files.
                        WebView webView = new WebView(settingsActivity);
                        webView.clearCache(true);
                        webView.clearFormData(); // clear local (semi-persistent) forms
                        webView.clearMatches(); // clear search matches
                        webView.clearSslPreferences();
                        // Client certificate preferences are cleared through a static call that
                        // takes a completion callback.
                        WebView.clearClientCertPreferences(new MaintenanceTask(1));
                        try {
                            File cacheDir = settingsActivity.getCacheDir();
                            // The null and directory checks plus the try block let a missing or
                            // failing cache directory pass without stopping the remaining steps.
                            if (cacheDir != null && cacheDir.isDirectory()) {
                                DownloadManager.deleteRecursive(cacheDir);
                            }
                        } catch (Exception unused) {
                        }
                        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(settingsActivity);
                        webViewDatabase.clearHttpAuthUsernamePassword();
                        // Clears saved HTTP-auth and form credentials kept in the WebView
                        // database.
                        webViewDatabase.clearUsernamePassword();
                        webViewDatabase.clearFormData();
                        DownloadManager.clearDirectory(settingsActivity.getCacheDir());
                        // deleteDatabase removes these files by name from the app's database
                        // directory and returns false rather than throwing when a file is absent.
                        settingsActivity.deleteDatabase("webview.db");
                        settingsActivity.deleteDatabase("webviewCache.db");
                        try {
                            // Guarded so that a failure here still lets the restart toast and
                            // applySettings run.
                            WebStorage.getInstance().deleteAllData();
                        } catch (Exception unused2) {
                        }
                        ToastHelper.showCenterLong(settingsActivity, settingsActivity.getString(R.string.PleaseRestartTheAppManually));
                        // getSettingsActivity is called again here rather than reusing the Context
                        // local, because applySettings is a SettingsActivity method.
                        settingsFragment.getSettingsActivity().applySettings();
                    }
                    return true;
                default:
                    int i5 = SettingsFragment.SETTINGS_ID;
                    if (settingsFragment.getSettingsActivity() != null) {
                        Context settingsActivity2 = settingsFragment.getSettingsActivity();
                        int i7 = Defaults.ZERO;
                        WebCookieStore.getInstance().ensureCookieHandler();
                        // A null callback starts the removal without a completion notice. Session
                        // cookies go first, then removeAllCookies drops the persistent ones.
                        CookieManager.getInstance().removeSessionCookies(null);
                        WebCookieStore.getInstance().ensureCookieHandler();
                        CookieManager.getInstance().removeAllCookies(null);
                        try {
                            WebStorage.getInstance().deleteAllData();
                        } catch (Exception unused3) {
                        }
                        ToastHelper.showCenterLong(settingsActivity2, settingsActivity2.getString(R.string.PleaseRestartTheAppManually));
                        // Cookie clearing ends with refreshSettings, whereas cache clearing ends
                        // with applySettings.
                        settingsFragment.getSettingsActivity().refreshSettings();
                    }
                    return true;
            }
        }
    }

/*
 * Shows the chosen connection timeout as the summary of its preference. prefIndex is mapped to its
 * display entry through the value and label arrays, and the summary is set on the UI thread.
 */
package app.ui;

import androidx.preference.Preference;

import com.soltevo.android.tdmpro.R;

import app.util2.DownloadManager;

public final class ConnTimeoutRunnable implements Runnable {
    public final NetworkSettingsFragment fragment; public final int prefIndex;
    public ConnTimeoutRunnable(NetworkSettingsFragment fragment, int index) { this.fragment = fragment;prefIndex = index; }
    /**
     * Nothing happens if the preference is missing or the lookup returns null.
     */
    @Override public final void run() { Preference pref = fragment.findPreference("connTimeoutIntervalPref"); if(pref != null) { fragment.getSettingsActivity().runOnUiThread(new Runnable() { @Override public final void run() { String value = DownloadManager.getEntryForValue(fragment.getSettingsActivity(), prefIndex, R.array.listConnTimeoutValues, R.array.listConnTimeoutArray); if(value != null) pref.setSummary(value); }
        });
        }
    }
}

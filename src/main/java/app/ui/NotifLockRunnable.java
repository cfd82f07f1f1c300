/*
 * Shows the chosen lock-screen notification visibility as the summary of its preference. prefIndex
 * is mapped to its entry through the value and label arrays, and the summary is set on the UI
 * thread.
 */
package app.ui;

import androidx.preference.Preference;

import com.soltevo.android.tdmpro.R;

import app.util2.DownloadManager;

public final class NotifLockRunnable implements Runnable {
    public final NetworkSettingsFragment fragment; public final int prefIndex;
    public NotifLockRunnable(NetworkSettingsFragment fragment, int index) { this.fragment = fragment;prefIndex = index; }
    /**
     * A missing preference or a null lookup leaves the summary unchanged.
     */
    @Override public final void run() { Preference pref = fragment.findPreference("notifLockscreenVisibilityPref"); if(pref != null) { fragment.getSettingsActivity().runOnUiThread(new Runnable() { @Override public final void run() { String value = DownloadManager.getEntryForValue(fragment.getSettingsActivity(), prefIndex, R.array.listNotifLockVisibilityValues, R.array.listNotifLockVisibilityArray); if(value != null) pref.setSummary(value); }
        });
        }
    }
}

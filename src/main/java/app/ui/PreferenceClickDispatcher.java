/*
 * A single click listener whose action is fixed by kind. Kind 0 queues a MultiNetCheckRunnable and
 * kind 1 a MaintenanceTask on the settings executor. Kind 2 opens data usage settings, kind 3
 * starts the Wi-Fi IP settings screen, and any other kind opens the download folder chooser.
 * NetworkSettingsFragment attaches kinds 0, 1 and 2.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;

import androidx.preference.Preference;

import app.download.ui.DownloadUi;
import app.ui2.FileActions;
import app.video.MaintenanceTask;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import toast.ToastHelper;

public final class PreferenceClickDispatcher implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final NetworkSettingsFragment fragment;

    public PreferenceClickDispatcher(NetworkSettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int kind = this.kind;
        NetworkSettingsFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.getSettingsActivity().executor.execute(new MultiNetCheckRunnable(fragment));
                return true;
            case 1:
                fragment.getSettingsActivity().executor.execute(new MaintenanceTask(8));
                // Returns false, so the click counts as unhandled and the preference's default
                // click handling still proceeds once the task is queued.
                return false;
            case 2:
                DownloadUi.openDataUsageSettings(fragment.getSettingsActivity());
                return true;
            case 3:
                try {
                    fragment.startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                } catch (Exception e) {
                    // When no activity handles the Wi-Fi IP intent, ToastHelper shows the
                    // noApplicationFound text instead.
                    ToastHelper.showCenterShort(fragment.getSettingsActivity(), OkyApplication.instance.getString(R.string.noApplicationFound));
                }
                return true;
            default:
                FileActions.chooseDownloadFolder(fragment.getSettingsActivity(), null);
                return true;
        }
    }
}

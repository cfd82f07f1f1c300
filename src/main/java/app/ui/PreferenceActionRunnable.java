/*
 * Runs one settings-screen task, chosen by action code, against a NetworkSettingsFragment. Code 0
 * opens the network dialog, 1 refreshes summaries, 2 opens the download-folder chooser, and 3
 * attaches a click handler to the keep-Wi-Fi preference. Any other code fills in and wires the
 * download-folder preference.
 */
package app.ui;

import android.app.Activity;

import androidx.preference.Preference;

import app.file.ManagedFile;
import app.util2.DownloadManager;
import app.prefs.PreferenceReader;
import app.settings.Settings2;
import app.ui2.FileActions;
import app.ui2.NetworkDialog;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;


public final class PreferenceActionRunnable implements Runnable {

    public final int action;
    public final NetworkSettingsFragment fragment;

    public PreferenceActionRunnable(NetworkSettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final NetworkSettingsFragment frag = fragment;
        switch (action){
            case 0:
                NetworkDialog.create(
                        frag.getSettingsActivity(),
                        new ResultConsumer(frag, 1)
                );
                break;
            case 1:
                frag.updateSummaries();
                break;
            case 2:
                final Activity activity = frag.getSettingsActivity();

                // The chooser opens only while the settings activity exists and is not finishing,
                // so a task that arrives after the screen closes does nothing.
                if (activity != null && !activity.isFinishing()) {
                    FileActions.chooseDownloadFolder(frag.getSettingsActivity(), null);
                }
                break;
            case 3:
                Preference keepWifi = frag.findPreference("keepWifiOnDuringSleepPref");
                if (keepWifi != null) {
                    keepWifi.setOnPreferenceClickListener(new app.ui.PreferenceClickDispatcher(
                            frag,
                            3));
                }
                break;
            default:
                Preference downloadDir = frag.findPreference("showDownloadDir");
                if (downloadDir != null) {
                    // With private storage enabled, the folder shown is the app cache directory
                    // plus "/downloads"; otherwise it is the last chosen directory. A null
                    // directory falls back to the selectDir string.
                    String dir = ((PreferenceReader) Settings2.settings).getBoolean("enablePrivateStoragePref", false)? OkyApplication.instance.getCacheDir() + "/downloads" : Settings2.getLastDir();

                    dir = dir == null ? OkyApplication.instance.getString(R.string.selectDir) : dir;

                    try {
                        // The path goes through the download file system to get its normalized
                        // form before the UI-thread update. Any failure leaves the summary as it
                        // was, but the click handler below is still attached.
                        ManagedFile file = DownloadManager.getFileSystem().newFile(dir);
                        String normalizedPath = file.getPath2();
                        file.close();
                        frag.getSettingsActivity().runOnUiThread(new androidx.browser.trusted.d_2(downloadDir, normalizedPath, 29));

                    } catch (Exception ignored) { }

                    downloadDir.setOnPreferenceClickListener(
                            new app.ui.PreferenceClickDispatcher(frag, 4));
                }
                break;
        }
    }
}

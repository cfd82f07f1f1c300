/*
 * Runs one of several small housekeeping actions chosen by the type given at construction, so each
 * can be posted as a Runnable. Types 2 and 3 persist a snapshot of the browser sessions, 4 saves
 * the state of the selected engine session, 5 and 6 record the battery-optimization choice, 7
 * waits a second and then gets the download queue manager, 8 clears a first-run preference, and
 * any other type stops the download service. Types 0 and 1 only read a field.
 */
package app.video;

import app.browser3.AppContext;
import app.download.DownloadQueueManager;
import app.settings.Settings2;
import app.ui.DownloadPromptActivity;
import app.ui.NetworkSettingsFragment;
import app.webview.Defaults;
import com.soltevo.android.tbmozac.main.MozacBrowserApplication;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import config.AppConfig;
import history.AppServices;
import mozilla.components.browser.session.SessionManager;
import app.prefs.PreferenceReader;
import app.util2.DownloadManager;

public final class MaintenanceTask implements Runnable {
    /**
     * Selects the branch in run; values above 8 fall to the default.
     */
    public final int type;

    public MaintenanceTask(int type) {
        this.type = type;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                break;
            case 1: {
                int zero = Defaults.ZERO;
                break;
            }
            case 2: {
                String appName = AppContext.appName;
                AppServices services = AppServices.instance;
                // Snapshot and save happen under the AppServices monitor, and a null engine means
                // there is nothing to snapshot; this type reads the instance without the null
                // check that type 3 has.
                synchronized (services) {
                    if (services.engine != null) {
                        SessionManager.Snapshot snapshot = services.getSessionManager().createSnapshot();
                        if (snapshot != null) {
                            services.sessionStorage.save(snapshot);
                        }
                    }
                }
                return;
            }
            case 3: {
                int zero = MozacBrowserApplication.DEFAULT_MODE;
                AppServices services = AppServices.instance;
                if (services != null) {
                    synchronized (services) {
                        if (services.engine != null) {
                            SessionManager.Snapshot snapshot = services.getSessionManager().createSnapshot();
                            if (snapshot != null) {
                                services.sessionStorage.save(snapshot);
                            }
                        }
                    }
                }
                return;
            }
            case 4: {
                boolean fullScreen = MozacBrowserFragment.fullScreenActive;
                // Saves the engine session behind whichever session is currently selected.
                AppServices.instance.getSessionManager()
                        .getEngineSession(AppServices.instance.getSessionManager().getSelectedSession())
                        .saveState();
                return;
            }
            case 5:
                Settings2.setBatteryOptimizationRemembered();
                return;
            case 6:
                Settings2.setBatteryOptimizationRemembered();
                return;
            case 7: {
                int zeroValue = DownloadPromptActivity.ZERO_VALUE;
                try {
                    // An interrupt only ends the wait early; the exception is swallowed.
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
                DownloadQueueManager.getInstance();
                boolean enabled = AppConfig.enabled;
                return;
            }
            case 8: {
                int placeholder = NetworkSettingsFragment.placeholder;
                // The default of true means the first run writes false and saves, and later runs
                // skip the write.
                if (((PreferenceReader) Settings2.settings).getBoolean("firstNumChunks", true)) {
                    ((PreferenceReader) Settings2.settings).editor.putBoolean("firstNumChunks", false);
                    ((PreferenceReader) Settings2.settings).save();
                }
                return;
            }
            default: {
                androidx.constraintlayout.core.state.a_2 uiState = DownloadQueueManager.uiState;
                // Any unlisted type, including negatives, stops the download manager's service.
                DownloadManager.getInstance().stopService();
                return;
            }
        }
    }
}

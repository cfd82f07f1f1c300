/*
 * For the download queue screen, decides whether battery-related restrictions apply and, if the
 * user has not stored the remember preference, posts follow-up work to the main thread.
 * Restriction counts when background data is restricted, when the app is not exempt from battery
 * optimizations, or when power save mode is on; otherwise the method returns early.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.prefs.PreferenceReader;
import app.registry.ActivityRegistry;
import app.settings.Settings2;
import app.thread.MainThread;
import com.soltevo.android.td.main.DownloadQueueActivity;

public final class BatteryOptimizationRunnable implements Runnable
{
    public final DownloadQueueActivity owner;

    public BatteryOptimizationRunnable(DownloadQueueActivity downloadQueueActivity)
    {
        this.owner = downloadQueueActivity;
    }

    @Override
    public final void run()
    {
        DownloadQueueActivity owner = this.owner;
        // Status 3 means background data is restricted; otherwise continue only if
        // battery optimizations or power saving are active.
        if (((ConnectivityManager) owner.hostActivity.getSystemService("connectivity")).getRestrictBackgroundStatus() != 3) {
            Context context = owner.hostActivity;
            PowerManager manager2 = (PowerManager)
                    context.getApplicationContext().getSystemService("power");
            String packageName = context.getPackageName();
            boolean isRestricted = false;
            // If this check throws, isRestricted stays false, so the decision falls through to the
            // power save test.
            try {
                isRestricted = !manager2.isIgnoringBatteryOptimizations(packageName);
            } catch (Exception e) {
            }

            if (!isRestricted) {
                Activity hostActivity = owner.hostActivity;
                boolean powerSaveEnabled = false;
                // If this query throws, powerSaveEnabled stays false and the method returns
                // without going further.
                try {
                    PowerManager pm = (PowerManager) hostActivity.getSystemService("power");
                    powerSaveEnabled = pm.isPowerSaveMode();
                } catch (Exception e) {
                }

                if (!powerSaveEnabled) {
                    return;
                }
            }
        }

        boolean needsRestart = DownloadQueueActivity.needsRestart;

        String prefName = "batteryOptimizationRememberPref";
        PreferenceReader pref = (PreferenceReader) Settings2.settings;

        // A missing preference reads as false, which lets the main-thread step run.
        boolean remembered = pref.getBoolean(prefName, false);

        if (!remembered) {

            MainThread.post2(new Runnable() {
                @Override
                public final void run() {
                    Class<?> cls = ActivityRegistry.batteryOptimizationActivity;
                }
            });
        }
    }
}

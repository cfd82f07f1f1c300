/*
 * Carries out one lifecycle step of DownloadService, chosen by code. The setup step, queued from
 * onCreate, stores new instances of this class in DownloadQueueManager as its before-start hook
 * and its stop hook, together with an error listener. The before-start hook (code 1) takes the
 * locks. The stop hook (code 3) has no case of its own, so it takes the default branch and shuts
 * the service down. This way the queue manager drives both lock taking and shutdown.
 */
package download2;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.download.DownloadQueueManager;
import app.settings.Settings2;
import app.dialog.ResultConsumer;
import app.prefs.PreferenceReader;
import registry.ActivityRegistry;

/**
 * One service action picked by code: 0 registers the tasks, 1 takes the locks, 2 does nothing,
 * and any other value stops the service.
 */
public final class ServiceCommandRunnable implements Runnable {
    public final DownloadService service;
    public final int code;

    // ---------------------------------------------------------------------------------------------
    public ServiceCommandRunnable(final DownloadService service, final int code) {
        this.code = code;
        this.service = service;
    }

    // -- run ----------------------------------------------------------------------------------
    @Override
    public final void run(){
        final DownloadService service = this.service;
        switch (code) {
            case 0:
                // Register the lock and stop tasks with the queue manager
                DownloadQueueManager.getInstance().beforeStartHook = new ServiceCommandRunnable(service, 1);
                DownloadQueueManager.getInstance();
                DownloadQueueManager.getInstance().stopHook = new ServiceCommandRunnable(service, 3);
                DownloadQueueManager.getInstance().errorListener = new ResultConsumer(service, 1);
                break;
            case 1:
                // With needsWakeLock set, the sticky battery broadcast decides: only AC or USB
                // power passes. A wireless charger, no charger, or a failed lookup returns without
                // taking any lock.
                if (DownloadService.needsWakeLock) {
                    boolean plugged;
                    try {
                        int pluggedExtra = service.registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                                .getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        plugged = pluggedExtra == BatteryManager.BATTERY_PLUGGED_AC
                                || pluggedExtra == BatteryManager.BATTERY_PLUGGED_USB;
                    } catch (Exception ignore) {
                        plugged = false;
                    }
                    if (!plugged) {
                        return;
                    }
                }
                // Both locks depend on wifiOnPref, which defaults to true when unset; with it
                // false, neither lock is taken.
                if (((PreferenceReader) Settings2.settings).getBoolean("wifiOnPref", true)) {
                    if (service.wifiLock != null && !service.wifiLock.isHeld()) {
                        service.wifiLock.acquire();
                        // Taking either lock clears needsWakeLock, so later runs of this step skip
                        // the power check.
                        DownloadService.needsWakeLock = false;
                        long time = System.currentTimeMillis();
                        System.currentTimeMillis();
                    }
                    if (service.wakeLock != null && !service.wakeLock.isHeld()) {
                        Class<?> clazz = ActivityRegistry.mainActivity;
                        // 50 * 60 * 1000 = 3,000,000 ms, so the wake lock times out by itself
                        // after 50 minutes if it is not released sooner.
                        service.wakeLock.acquire(50 * 60 * 1000);
                        DownloadService.needsWakeLock = false;
                        long time = System.currentTimeMillis();
                        System.currentTimeMillis();
                    }
                }
                break;
            // Nothing registers code 2, and this version has no service status holder to update.
            case 2:
                break;
            default:
                // Guarding on running makes repeated stop requests, or one arriving after
                // onDestroy, do nothing.
                if (DownloadService.running) {
                    service.releaseLocks();
                    // stopForeground(true) also removes the notification, and clearing foreground
                    // lets the next start-type request promote the service again.
                    service.stopForeground(true);
                    service.foreground = false;
                    DownloadService.running = false;
                    service.stopSelf();
                }
                break;

        }
    }
    // ---------------------------------------------------------------------------------------------

}

/*
 * Runs one pass of the retry alarm. Each run raises the shared run count in AlarmScheduler, and
 * once the count is above 5 it cancels the alarm. While the pass runs, it may hold Wi-Fi and
 * partial wake locks. It asks DownloadManager to retry queued downloads only when the screen is
 * interactive and any Wi-Fi-only rule is met. Every path that sets running also clears it, so
 * AlarmReceiver can start the next pass.
 */
package receivers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.soltevo.android.utils.activity.OkyApplication;

import app.util2.DownloadManager;
import app.download.DownloadQueueManager;
import app.network2.NetworkAdapter;
import app.prefs.PreferenceReader;
import app.receiver.ScreenStateReceiver;
import registry.ActivityRegistry;
import app.settings.Settings2;

public final class AlarmTask implements Runnable {

    public final Context context;

    public AlarmTask(Context c){
        context=c;
    }

    @Override
    public final void run(){
        AlarmScheduler scheduler=AlarmScheduler.getInstance();
        if (ActivityRegistry.alarmReceiver==null) {
            // When no alarm receiver class is registered, the application is first attached to
            // this context.
            OkyApplication.instance.attachContext(context);
        }
        // The count goes up before the running check, so runs skipped as busy also count toward
        // the limit of 5.
        scheduler.alarmCount++;
        if (!scheduler.running){
            scheduler.running = true;
            DownloadManager.getNetwork().isAvailable();
            if (scheduler.alarmCount>5) {
                scheduler.cancelAlarm();
                scheduler.running = false;
            } else {
                // Locks are taken only when "enableAlarmPartialLocksPref" is set. Each lock is
                // built once and kept on the scheduler.
                if (((PreferenceReader) Settings2.settings).getBoolean("enableAlarmPartialLocksPref",false)){
                    if (scheduler.wifiLock==null) {
                        WifiManager wm = (WifiManager) scheduler.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        scheduler.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TDM_ALARM_WIFILOCK_KEY");
                        scheduler.wifiLock.setReferenceCounted(false);
                    }
                    if (scheduler.wakeLock==null) {
                        PowerManager pm = (PowerManager) scheduler.app.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        scheduler.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tdm:TDM_SCHEDULER_WIFILOCK_KEY");
                        scheduler.wakeLock.setReferenceCounted(false);
                    }
                    if (!scheduler.wifiLock.isHeld()) scheduler.wifiLock.acquire();
                    // The wake lock has a 60000 ms timeout, so it ends even if releaseLocks is
                    // never reached.
                    if (!scheduler.wakeLock.isHeld()) scheduler.wakeLock.acquire(60000L); //60sec max hold
                }

                // With nothing left to retry, it cancels the alarm and ends the pass with the
                // locks released.
                if (!DownloadQueueManager.getInstance().hasRetryableDownload(0,true)){
                    scheduler.cancelAlarm();
                    scheduler.releaseLocks();
                    scheduler.running = false;
                } else{
                    // Sets DownloadQueueManager's retryPending flag before any retry is tried.
                    DownloadQueueManager.getInstance().retryPending = true;

                    if (Settings2.isAutoRetryQueueOnInterval() && ScreenStateReceiver.isScreenInteractive(context)) {
                        if (Settings2.isAutoRetryQueueOnInterval()){
                            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // In Wi-Fi-only mode, it stops early when Wi-Fi is off or the network
                            // adapter will not accept Wi-Fi. The alarm stays set for the next
                            // interval.
                            if ((!wifi.isWifiEnabled() || !DownloadManager.getNetwork().accepts(NetworkAdapter.AdapterType.Wifi)) && Settings2.isAutoRetryOnlyWifi()) {
                                scheduler.releaseLocks();
                                scheduler.running = false;
                                return;
                            }

                            if (DownloadManager.getNetwork().isAvailable()) {
                                DownloadManager.getInstance().retryDownloads(true,false,false);
                            } else if (DownloadManager.getNetwork().isAvailable()) {
                                DownloadManager.getInstance().retryDownloads(true,false,false);
                            }
                        }
                    } else {
                        // With the screen not interactive or interval retry off, it cancels the
                        // alarm instead of retrying.
                        scheduler.cancelAlarm();
                    }

                    // The locks, if taken, are held for five more seconds before release. An
                    // interrupt only cuts the wait short.
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                    scheduler.releaseLocks();
                    scheduler.running = false;
                }
            }
        }
    }
}

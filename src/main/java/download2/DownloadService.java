/*
 * Runs download commands as an Android service. onCreate starts a single-thread executor and
 * queues a setup task that installs lock and stop hooks in the download queue manager. Each start
 * intent carries a serialized DownloadRequest, and start-type actions move the service to the
 * foreground before the request is queued on the same executor, so commands run one at a time in
 * arrival order. ServiceCommandRunnable takes the Wi-Fi and wake locks, and they are released here
 * on destroy or by the stop command.
 */
package download2;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import kotlinx.coroutines.e0_2;

import app.download.DownloadQueueManager;
import app.notification.NotificationHelper;
import registry.ActivityRegistry;
import download.DownloadRequest;
import app.util.UtilBase;

public class DownloadService extends Service {
	public UtilBase.NamedExecutor worker;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public final Object lock = new Object();
    /**
     * Set in onCreate and cleared by onDestroy or the stop command; the stop command acts only
     * while it is true.
     */
    public static boolean running;
    /**
     * While true, ServiceCommandRunnable takes locks only on AC or USB power; acquiring either
     * lock clears it.
     */
    public static boolean needsWakeLock;
    /** Set while the battery runs low; BatteryReceiver clears it once the level is back at 99%. */
    public static boolean lowBattery;

    /**
     * Prevents calling startForeground again; the stop command resets it so a later start-type
     * request promotes the service anew.
     */
    public boolean foreground = false;
    public Notification notification = null;


    // ---------------------------------------------------------------------------------------------
    @Override
    public final IBinder onBind(final Intent arg0) {
        return null;
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
		// With one thread, the setup task queued here runs before any command submitted later from
		// onStartCommand.
		worker = new UtilBase.NamedExecutor(1, "AndroidService");
		worker.submit(new ServiceCommandRunnable(this, 0));
        running = true;
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
	@Override
	public final void onDestroy() {
        releaseLocks();
        DownloadQueueManager.getInstance().stopService();
        running =false;
	}
    // ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final Bundle b = intent.getExtras();
			// Every non-null intent must carry extras holding a DownloadRequest under "command".
			final DownloadRequest command = (DownloadRequest)b.getSerializable("command");
            DownloadRequest.Action a = command.action;
            if (a == DownloadRequest.Action.ACTION_START_QUEUE || a == DownloadRequest.Action.ACTION_START || a == DownloadRequest.Action.ACTION_NEXT ||
                    a == DownloadRequest.Action.ACTION_RESUME || a == DownloadRequest.Action.ACTION_URL) {
                if (!foreground) {
                    String title = e0_2.j.concat(" Service Started");
                    Class<?> clazz = ActivityRegistry.mainActivity;
                    try {
                        if (notification == null) {
                            // The notification is built once and reused on later promotions.
                            notification = NotificationHelper.buildServiceNotification(this, ActivityRegistry.mainActivity, ActivityRegistry.notificationIcon, ActivityRegistry.largeNotificationIcon, title);

                        }
                        // If building the notification or promoting throws, the exception is
                        // dropped and foreground stays false, so the next start-type request tries
                        // again.
                        startForeground(1000, notification);
                        if (!foreground) foreground = true;
                    } catch (Exception ex) {
                    }
                }
            }
			// The request is queued whether or not the promotion succeeded, and also for actions
			// that never promote.
			worker.submit(new androidx.browser.trusted.d_2(this, command, 21));
		}
		// The system does not recreate the service after killing it unless new start requests are
		// pending.
		return START_NOT_STICKY;
	}

    // ---------------------------------------------------------------------------------------------
    public final void releaseLocks() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Only the wake-lock release happens under lock; the Wi-Fi lock check and release run
        // outside it.
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

}

/*
 * Keeps one shared scheduler for the periodic queue-retry alarm. scheduleAlarm reads the interval
 * setting and clears any earlier alarm. It then sets a wake-up alarm only when interval retry is
 * on, a download can be retried, and a receiver class is registered. AlarmTask shares this
 * object's counters, running flag and lazily built locks. reset zeros the run count and may
 * schedule again.
 */
package receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.soltevo.android.utils.activity.OkyApplication;

import app.download.DownloadQueueManager;
import lifecycle.Lifecycle2;
import app.prefs.PreferenceReader;
import app.receiver.ScreenStateReceiver;
import registry.ActivityRegistry;
import app.settings.Settings2;

public final class AlarmScheduler implements Lifecycle2 {
    /**
     * Guards scheduleAlarm only. cancelAlarm synchronizes on this object instead.
     */
    public final Object lock=new Object();
    public static AlarmScheduler instance=null;
    /**
     * Counts AlarmTask runs. AlarmTask cancels the alarm once the count is above 5, and reset sets
     * it back to 0.
     */
    public int alarmCount = 0;
    /**
     * True while an AlarmTask pass is in progress. AlarmReceiver and AlarmTask both skip new work
     * while it is set.
     */
    public boolean running = false;
    /**
     * Set true just before the alarm is set, and false on every early exit of scheduleAlarm. reset
     * reschedules only while it is true.
     */
    public boolean alarmActive = false;
    public final OkyApplication app;
    /**
     * Both locks are created by AlarmTask on first use with reference counting off, so one release
     * frees each of them.
     */
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    /**
     * Fixed at true, so scheduleAlarm always reaches setAndAllowWhileIdle.
     */
    public final boolean allowIdleWake;

    public AlarmScheduler(){
        allowIdleWake=true;
        app = OkyApplication.instance;
    }

    public static AlarmScheduler getInstance(){

        if (instance==null){
            synchronized(AlarmScheduler.class){
                if (instance==null) {
                    instance=new AlarmScheduler();
                }
            }
        }
        return instance;
    }

    @Override
    public final void scheduleAlarm() {
        synchronized (lock){
            String intervalStr=((PreferenceReader) Settings2.settings).getString("autoRetryIntervalPref","5");
            // The interval is in minutes, with a default of "5". A non-numeric preference makes
            // parseInt throw NumberFormatException.
            long interval = Integer.parseInt(intervalStr);

            // Cancels first, so every early return below leaves no alarm pending.
            cancelAlarm();
            if (!Settings2.isAutoRetryQueueOnInterval()){
                alarmActive = false;
                return;
            }
            if (!DownloadQueueManager.getInstance().hasRetryableDownload(0,true)) {
                alarmActive = false;
                return;
            }

            AlarmManager alarmManager = (AlarmManager) app.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Class alarmClass = ActivityRegistry.alarmReceiver;
            Intent intent = alarmClass != null ? new Intent(app, alarmClass) : null;
            if (intent == null) {
                alarmActive = false;
                return;
            }
            // The request code 40000 and the receiver class must match those in cancelAlarm, so
            // both address the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 40000, intent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            //cancel existing
            alarmManager.cancel(pendingIntent);
            alarmActive=true;
            //check charging
            boolean isCharging=false;
            try {
                // Registering a null receiver for the sticky battery intent just reads the last
                // battery state. Any failure leaves isCharging false.
                Intent batteryStatus = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
                // Only AC and USB count as charging, so any other plug state uses the longer
                // delay.
                isCharging = (status==BatteryManager.BATTERY_PLUGGED_AC || status==BatteryManager.BATTERY_PLUGGED_USB);
            } catch (Exception e){}
            long delay;
            // For example, a 5-minute setting on battery with the screen off becomes 7 minutes,
            // which is 420000 ms. Settings of 7 or more stay as they are.
            if (!isCharging && !ScreenStateReceiver.isScreenInteractive(app) && interval<7){
                interval=7; //when not charging and the screen is off
            }
            delay=interval * 60000L;
            if (allowIdleWake){
                // Uses elapsed time since boot, including sleep, and wakes the device. A thrown
                // exception is swallowed, so alarmActive stays true.
                try { alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent); } catch (Exception ex){}
            }
        }
    }

    @Override
    public final synchronized void cancelAlarm(){
        AlarmManager alarmManager = (AlarmManager) OkyApplication.instance.getSystemService(Context.ALARM_SERVICE);
        Class alarmClass = ActivityRegistry.alarmReceiver;
        Intent intent = alarmClass != null ? new Intent(OkyApplication.instance, alarmClass) : null;
        if (intent != null) {
            // Builds the intent with the same request code and receiver class as scheduleAlarm, so
            // the alarm it set is the one cancelled. If no receiver class is registered, nothing
            // happens.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(OkyApplication.instance, 40000, intent, (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            alarmManager.cancel(pendingIntent);
        }
    }

    public final void releaseLocks(){
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public final void reset() {
        alarmCount = 0;
        // Because the count was just zeroed, the alarm is set again when a download can be
        // retried, no pass is running, and an alarm was active.
        boolean reinstate = (DownloadQueueManager.getInstance().hasRetryableDownload(0,true) && (alarmCount <= 5 && !running && alarmActive));
        if (reinstate) { //reactivate
            scheduleAlarm();
        }
    }
}

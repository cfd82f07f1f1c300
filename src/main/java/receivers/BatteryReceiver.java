/*
 * Reacts to battery and power broadcasts on this receiver's executor, skipping the sticky one
 * delivered at registration. A battery level of 99 or more clears DownloadService.lowBattery. A
 * plug or unplug event calls onPowerEvent only when no alarm receiver class is registered. It then
 * checks network availability and refreshes the download queue's UI state.
 */
package receivers;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.util2.DownloadManager;
import android.content.BroadcastReceiver;
import registry.ActivityRegistry;
import download2.DownloadService;
import app.util.UtilBase;

public class BatteryReceiver extends BroadcastReceiver {

    public final UtilBase.NamedExecutor executor=new UtilBase.NamedExecutor(1,"BatteryExec");

    public void onPowerEvent(Context context) {
        throw null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast()) {
            final Context c=context;
            final Intent i=intent;
            Runnable task=new Runnable(){
                @Override
                public final void run(){
                    // Locks on the receiver, so two queued tasks never run this block at the same
                    // time.
                    synchronized(BatteryReceiver.this){
                        if (i.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                            // A missing level reads as 0 and does not clear the flag. Lower levels
                            // leave lowBattery as it was here.
                            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            if(level>=99) {
                                DownloadService.lowBattery = false;
                            }
                        } else if(i.getAction().equals(Intent.ACTION_POWER_CONNECTED) || i.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) ){
                            if (ActivityRegistry.alarmReceiver==null) BatteryReceiver.this.onPowerEvent(c);
                            DownloadManager.getNetwork().isAvailable();
                            app.download.DownloadQueueManager.updateUiState();
                        }
                    }
                }
            };
            executor.execute(task);
        }
    }
}

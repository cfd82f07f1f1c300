/*
 * Handles screen broadcasts on this receiver's executor, skipping the sticky one delivered at
 * registration. Every handled event calls onScreenOn, but only when no alarm receiver class is
 * registered. It also checks network availability and refreshes the download queue's UI state.
 * Only ACTION_SCREEN_ON goes on to the retry check. That check uses the same rules as
 * NetworkReceiver: an active connected network, the retry preference on, a retryable download, and
 * no mobile data in Wi-Fi-only mode.
 */
package receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util2.DownloadManager;
import app.download.DownloadQueueManager;
import app.prefs.PreferenceReader;
import app.receiver.ScreenStateReceiver;
import registry.ActivityRegistry;
import app.settings.Settings2;
import app.util.UtilBase;

public class ScreenReceiver extends ScreenStateReceiver {

    public final UtilBase.NamedExecutor executor=new UtilBase.NamedExecutor(1,"ScreenExec");

    public void onScreenOn(Context context) {
        throw null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        // The sticky broadcast replayed at registration carries old state, so it is ignored.
        if (!isInitialStickyBroadcast()) {
            final Context c=context;
            final Intent i=intent;
            Runnable task=new Runnable(){
                @Override
                public final void run(){
                    // Locks on the receiver, so screen events queued on the executor run one after
                    // another.
                    synchronized(ScreenReceiver.this){
                        if (ActivityRegistry.alarmReceiver==null) ScreenReceiver.this.onScreenOn(c);
                        DownloadManager.getNetwork().isAvailable();
                        // The UI refresh runs for every screen event, including screen-off, before
                        // the action is checked.
                        app.download.DownloadQueueManager.updateUiState();
                        if (i.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                            ConnectivityManager conxMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = conxMgr.getActiveNetworkInfo();
                            // With no active network, the screen-on event stops after the UI
                            // refresh.
                            if (activeNetwork==null) return;
                            // If the retry preference is off or the queue has nothing retryable,
                            // it returns without a retry.
                            if (!((PreferenceReader) Settings2.settings).getBoolean("autoRetryWhenInternetAvailPref",true) || !DownloadQueueManager.getInstance().hasRetryableDownload(0,true)){
                                return;
                            }
                            if (activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE){
                                // Connected mobile data is not used when retry is limited to
                                // Wi-Fi.
                                if ((activeNetwork.isConnected() && Settings2.isAutoRetryOnlyWifi())) {
                                    return;
                                }
                                if (activeNetwork.isConnected()) {
                                    DownloadManager.getInstance().retryDownloads(true,false,false);
                                }
                            } else
                            if (activeNetwork.getType()==ConnectivityManager.TYPE_WIFI){
                                if (activeNetwork.isConnected()){
                                    DownloadManager.getInstance().retryDownloads(true,false,false);
                                }
                            }
                        }
                    }
                }
            };
            executor.execute(task);
        }
    }
}

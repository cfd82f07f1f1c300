/*
 * Reacts to connectivity-change broadcasts on this receiver's executor. It calls onNetworkChanged
 * when no alarm receiver class is registered. It asks DownloadManager to retry queued downloads
 * only when an active connected mobile or Wi-Fi network exists. The retry preference must be on,
 * and a download must be retryable. Mobile is refused in Wi-Fi-only mode.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util2.DownloadManager;
import app.download.DownloadQueueManager;
import app.prefs.PreferenceReader;
import registry.ActivityRegistry;
import app.settings.Settings2;
import app.util.UtilBase;

public class NetworkReceiver extends BroadcastReceiver {

    public final UtilBase.NamedExecutor executor=new UtilBase.NamedExecutor(1,"NetworkExec");

    public void onNetworkChanged(Context context) {
        throw null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Returns at once for any action other than CONNECTIVITY_ACTION.
        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))  return;
        // Skips the sticky broadcast replayed at registration, since it carries old state.
        if (!isInitialStickyBroadcast()) {
            final Context c=context;
            Runnable task=new Runnable(){
                @Override
                public final void run(){
                    if (ActivityRegistry.alarmReceiver==null) onNetworkChanged(c);
                    ConnectivityManager conxMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conxMgr.getActiveNetworkInfo();
                    // With no active network, it does not retry.
                    if (activeNetwork==null) return;

                    // The "autoRetryWhenInternetAvailPref" preference defaults to true. If the
                    // queue has nothing retryable, the method returns here.
                    if (!((PreferenceReader) Settings2.settings).getBoolean("autoRetryWhenInternetAvailPref",true) || !DownloadQueueManager.getInstance().hasRetryableDownload(0,true)){
                        return;
                    }

                    if (activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE){
                        // Connected mobile data is not used when retry is limited to Wi-Fi.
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
            };
            executor.execute(task);
        }
    }
}

/*
 * Static check of whether the device is interactive; onReceive ignores every broadcast.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

// A broadcast receiver that also offers a check of the screen state.
public class ScreenStateReceiver extends BroadcastReceiver {
	
	@SuppressLint("ObsoleteSdkInt")
	public static boolean isScreenInteractive(final Context context) {
        // Looked up through the application context; isInteractive is true while the device is
        // awake for the user.
        PowerManager powerManager =  (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive() ;	
    }	
	
	@Override
	public void onReceive(Context context, Intent intent) {
     }
}

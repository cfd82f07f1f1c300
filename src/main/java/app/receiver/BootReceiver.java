package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platform.ReceiverService;

/**
 * {@link BroadcastReceiver} registered as the app's {@link ReceiverService}.
 * Broadcasts it receives are ignored.
 */
public class BootReceiver extends BroadcastReceiver implements ReceiverService
{
	/**
	 * Unused by the shown code.
	 */
	public static final int DEFAULT_CODE = 0;

	/**
	 * Empty body: every broadcast delivered to this receiver is dropped without any work.
	 */
	@Override
	public void onReceive(Context ctxt, Intent i)
	{
	}
}

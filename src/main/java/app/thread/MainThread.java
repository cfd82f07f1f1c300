/*
 * Queues runnables on the main looper from any thread, creating a fresh Handler per call;
 * postDelayed2 waits delay milliseconds first.
 */
package app.thread;

import android.os.Handler;
import android.os.Looper;

import app.util.UtilBase;

public final class MainThread extends UtilBase
{
	public static void post2(Runnable runnable)
	{
		final Handler h = new Handler(Looper.getMainLooper());
		h.post(runnable);
	}

	public static void postDelayed2(Runnable runnable, int delay)
	{
		final Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(runnable, delay);
	}
}

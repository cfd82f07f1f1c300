package app.threading;

import android.os.Looper;
import android.util.Log;

/**
 * Notes queue work that runs on the main thread, where it would hold up the screen.
 */
public final class ThreadGuard {

    public static final ThreadGuard instance = new ThreadGuard();

    public static ThreadGuard getInstance() {
        return instance;
    }

    public void assertWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // It only logs, with a Throwable to record the caller's stack. It never throws or
            // stops the work.
            Log.w("ThreadGuard", "queue work on the main thread", new Throwable());
        }
    }
}

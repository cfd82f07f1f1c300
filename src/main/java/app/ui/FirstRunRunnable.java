/*
 * Checks FirstRunChecker for the "firstInstructions" key and opens the help screen on the main
 * thread only when it reports a first run; otherwise it does nothing.
 */
package app.ui;

import app.prefs.FirstRunChecker;
import app.thread.MainThread;
import com.soltevo.android.td.main.HistoryActivity;

public final class FirstRunRunnable implements Runnable {
    public final HistoryActivity activity;

    public FirstRunRunnable(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (FirstRunChecker.isFirstRun(this.activity, "firstInstructions"))
        {
            MainThread.post2(new Runnable() {
                @Override
                public final void run()
                {
                    activity.openHelp();
                }
            });
        }
    }

}

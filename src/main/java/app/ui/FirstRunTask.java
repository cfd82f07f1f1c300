/*
 * Checks the "firstInstructions" first-run key and, only when it reports a first run, posts a
 * main-thread call that opens the queue screen's help.
 */
package app.ui;

import android.app.Activity;

import app.thread.MainThread;
import com.soltevo.android.td.main.DownloadQueueActivity;
import app.prefs.FirstRunChecker;

public final class FirstRunTask implements Runnable {
    public final DownloadQueueActivity manager;


    /**
     * Used only as the context for the first-run check.
     */
    public final Activity activity;

    public FirstRunTask(DownloadQueueActivity activity, Activity context) {
        this.manager=activity;
        this.activity=context;
    }

    @Override
    public void run() {
        if (FirstRunChecker.isFirstRun(this.activity, "firstInstructions")) {
            MainThread.post(new Runnable() {

                @Override
                public void run() {
                    FirstRunTask.this.manager.openHelp();
                }
            });
        }
    }
}

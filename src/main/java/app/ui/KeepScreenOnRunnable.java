/*
 * Adds FLAG_KEEP_SCREEN_ON to the history screen's host window so the display stays on; nothing
 * here clears the flag again.
 */
package app.ui;

import android.view.WindowManager;

import com.soltevo.android.td.main.HistoryActivity;

public final class KeepScreenOnRunnable implements Runnable {

    public final HistoryActivity fragment;

    public KeepScreenOnRunnable(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HistoryActivity frag =fragment;
        frag.hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
}

/*
 * Signals the history screen's adapter that its rows changed so the list redraws; fragment.adapter
 * must be non-null when run is called.
 */
package app.ui;

import com.soltevo.android.td.main.HistoryActivity;

public final class AdapterRefreshTask implements Runnable {

    public final HistoryActivity fragment;

    public AdapterRefreshTask(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}

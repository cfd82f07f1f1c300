/*
 * Tells the history screen's adapter that its data changed so the bound view redraws;
 * fragment.adapter must be set when this runs.
 */
package app.ui;

import com.soltevo.android.td.main.HistoryActivity;

public final class AdapterRefreshRunnable implements Runnable {

    public final HistoryActivity fragment;

    public AdapterRefreshRunnable(HistoryActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}

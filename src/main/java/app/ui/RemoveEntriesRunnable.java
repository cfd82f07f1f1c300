/*
 * Removes the given row maps from the history screen's items, then notifies the adapter once after
 * the loop, so the list redraws a single time rather than once per removed row.
 */
package app.ui;

import com.soltevo.android.td.main.HistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class RemoveEntriesRunnable implements Runnable {
    public final HistoryActivity activity;
    public final ArrayList items;

    public RemoveEntriesRunnable(HistoryActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run()
    {
        for (int i = 0; i < this.items.size(); i++) {
            HashMap map = (HashMap) this.items.get(i);
            this.activity.items.remove(map);
        }

        activity.adapter.notifyDataSetChanged();

    }

}

/*
 * Drops each row map in the supplied list from the history screen's items collection and then
 * notifies the adapter once, so all removals show up in a single redraw.
 */
package app.ui;

import com.soltevo.android.td.main.HistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class RemoveEntriesRunnable2 implements Runnable {
    public final HistoryActivity activity;
    public final ArrayList items;

    public RemoveEntriesRunnable2(HistoryActivity activity, ArrayList items) {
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

/*
 * Removes each given row map from the download queue's item collection, then calls
 * notifyDataSetChanged once, so the queue list redraws after all removals instead of once per row.
 */
package app.ui;

import com.soltevo.android.td.main.DownloadQueueActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class RemoveItemsRunnable implements Runnable {
    public final DownloadQueueActivity owner;
    public final ArrayList items;

    public RemoveItemsRunnable(DownloadQueueActivity owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run()
    {
        for (int index = 0; index < this.items.size(); index++) {
            HashMap item = (HashMap) this.items.get(index);
            owner.downloadItems.remove(item);
        }

        owner.adapter.notifyDataSetChanged();

    }

}

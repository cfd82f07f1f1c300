/*
 * Removes the given entry map from owner.items. When the owner has an adapter, it then calls
 * notifyDataSetChanged so the list reflects the removal; with no adapter, only the data changes.
 */
package app.ui;

import app.downloads.FileListAdapter;

import com.soltevo.android.td.main.HistoryActivity;

import java.util.HashMap;

public final class RemoveItemTask implements Runnable {
    public final HistoryActivity owner;
    public final HashMap entries;

    public RemoveItemTask(HistoryActivity owner, HashMap entries) {
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public final void run() {
        this.owner.items.remove(this.entries);
        FileListAdapter adapter = this.owner.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Applies a batch of built row maps to a BaseListActivity. Mode 0 replaces entries and rebuilds
 * the adapter through setupAdapter, and any other mode appends rows and notifies the existing
 * adapter. Nothing changes while owner.results is null.
 */
package app.browser;

import java.util.ArrayList;
import java.util.HashMap;

public final class ListUpdateTask implements Runnable {
    public final int mode;
    public final BaseListActivity owner;
    public final ArrayList items;

    public ListUpdateTask(BaseListActivity owner, ArrayList items, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A missing list is created first so that either path can fill it.
                if (owner.entries==null) {
                    owner.entries = new ArrayList<HashMap<String, Object>>();
                }
                if (owner.results!=null) {
                    owner.entries.clear();
                    owner.entries.addAll(items);
                    owner.setupAdapter();
                }
                break;
            // Appending relies on an adapter already set up by an earlier mode-0 run.
            default:
                if (owner.entries==null) {
                    owner.entries = new ArrayList<HashMap<String, Object>>();
                }
                if (owner.results!=null) {
                    owner.entries.addAll(items);
                    owner.adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}

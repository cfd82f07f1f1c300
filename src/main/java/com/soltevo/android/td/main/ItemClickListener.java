/*
 * Handles taps on history entries. In selection mode a tap toggles the entry in the adapter's
 * selected map. Otherwise the current category decides: in the All view the tap switches to the
 * tapped library category, in a concrete category it opens the item, and in None it shows the
 * item's context menu.
 */
package com.soltevo.android.td.main;

import android.view.View;

import app.download.DownloadTask2;

public final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final HistoryActivity owner;

    public ItemClickListener(HistoryActivity activity) {
        owner = activity;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, View view, int position, long id) {

        HistoryActivity activity = owner;
        // Without an adapter there is nothing to look up, and a negative row id is ignored.
        if (activity.adapter == null || (int) id < 0) return;
        // Get the item that was clicked
        java.util.HashMap item = (java.util.HashMap) activity.adapter.getItem(position);
        DownloadTask2 download = (DownloadTask2) item.get("download");

        if (activity.adapter.selectionMode) {
            // The item map itself is the key, so a second tap on the same entry removes it.
            if (activity.adapter.selectedItems.containsKey(item))
                activity.adapter.selectedItems.remove(item);
            else
                activity.adapter.selectedItems.put(item, download);
            activity.adapter.notifyDataSetChanged();
        } else {
            if (activity.category == HistoryActivity.FileCategory.All) {
                // Entries of the All view carry their category under libraryMode. Switching to it
                // forces a full reload and a rebuild of the options menu.
                activity.category = (HistoryActivity.FileCategory) item.get("libraryMode");
                activity.refreshList(true);
                activity.supportInvalidateOptionsMenu();
            } else if (activity.category != HistoryActivity.FileCategory.None) {
                activity.openItem(position, false);
            } else {
                // Any exception while showing the menu is swallowed, so the tap simply has no
                // effect.
                try {
                    if ((activity.hostActivity != null) && (view != null) && (activity.category != HistoryActivity.FileCategory.All)) {
                        activity.showContextMenu(view, download, position);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}

/*
 * Reloads the download queue into the queue screen's list. Under the screen's lock it fetches the
 * current list from the queue manager and recreates the adapter when asked to or when none exists.
 * It then posts a main-thread task that refills the screen's row maps, attaches the adapter to the
 * ListView if it was recreated, and notifies the adapter of the change.
 */
package app.ui;

import android.widget.ListView;

import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.menu.BaseActivity;
import app.thread.MainThread;
import com.soltevo.android.td.main.DownloadQueueActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rebuilds / updates the download list on the main thread.
 * If {@code fullRefresh} is true, or no adapter exists yet, the ListView adapter is recreated.
 */
public final class DownloadListRefresher implements Runnable {

    public final DownloadQueueActivity screen;
    public final boolean fullRefresh;

    public DownloadListRefresher(DownloadQueueActivity view, boolean force, BaseActivity base) {
        screen = view;
        fullRefresh = force;
    }

    @Override
    public void run() {
        synchronized (screen.lock) {
            DownloadQueueActivity view = screen;

            List<DownloadTask2> items = new ArrayList<>();
            List<DownloadTask2> fresh = DownloadQueueManager.getInstance().getDownloadList();

            // When the manager returns an empty list, downloadNames is left as is and the snapshot
            // stays the new empty list, so the posted task clears every row.
            if (!fresh.isEmpty()) {
                view.downloadNames.clear();
                items = fresh;
            }

            boolean rebuild = view.adapter == null || fullRefresh;
            if (rebuild) {
                DownloadQueueActivity.initAdapter(view);
            }

            // Final copies let the anonymous task read these values after run has returned and the
            // lock has been released.
            final List<DownloadTask2> snapshot = items;
            final boolean needsAdapterReset = rebuild;

            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    // Rows are rebuilt from scratch on every refresh, one map per task under the
                    // key download, so tasks no longer in the queue disappear.
                    screen.downloadItems.clear();
                    for (DownloadTask2 item : snapshot) {
                        HashMap<String, Object> entry = new HashMap<>();
                        entry.put("download", item);
                        screen.downloadItems.add(entry);
                    }
                    // Only a freshly created adapter needs attaching; otherwise
                    // notifyDataSetChanged on the existing one is enough.
                    if (needsAdapterReset) {
                        ListView listView = screen.listView;
                        if (listView != null) {
                            listView.setAdapter(screen.adapter);
                            screen.listView.setItemsCanFocus(false);
                            screen.listView.setFastScrollEnabled(false);
                        }
                    }
                    screen.adapter.notifyDataSetChanged();
                    screen.updateVisibleRows();
                }
            });
        }
    }
}

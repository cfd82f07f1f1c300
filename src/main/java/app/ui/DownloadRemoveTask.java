/*
 * Removes a download from the queue screen in two steps. The default mode posts mode 0 to the main
 * thread. Mode 0 then drops the item from the list, refreshes the adapter and hands the item to
 * the executor for the follow-up action.
 */
package app.ui;

import app.download.DownloadTask2;
import app.thread.MainThread;
import com.soltevo.android.td.main.DownloadQueueActivity;

public final class DownloadRemoveTask implements Runnable{

    public final boolean deleteExpected;
    public final DownloadQueueActivity manager;
    public final DownloadTask2 item;
    public final int op;

    public DownloadRemoveTask(DownloadQueueActivity activity, DownloadTask2 item4, boolean delete, int mode) {
        op=mode;
        manager=activity;
        item=item4;
        deleteExpected=delete;

    }

    @Override
    public void run() {
    switch (op) {
        case 0:
            manager.downloadItems.remove(item);
            manager.adapter.notifyDataSetChanged();

            // deleteExpected is passed unchanged to the executor task, which is built with mode 1.
            manager.executor.post(new DownloadActionRunnable(item, deleteExpected, 1));

            break;
        default:
            // This posts the removal, then posts the notify and update so they run on the main
            // thread after the item is removed.
            MainThread.post(new DownloadRemoveTask(manager, item, deleteExpected, 0));
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    manager.adapter.notifyDataSetChanged();
                    manager.updateVisibleRows();
                }
            });

    }

    }
}

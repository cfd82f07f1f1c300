/*
 * Performs one of two deletions for a history entry, chosen by mode. Mode 0 removes the task's
 * record from the database and posts RemoveItemTask to drop the row. Any other mode deletes the
 * task's files through DownloadManager and then updates the UI on the activity's thread.
 */
package app.ui;

import androidx.activity.a_2;
import androidx.browser.trusted.d_2;

import app.download.DownloadTask2;
import app.util2.DownloadManager;
import app.thread.MainThread;
import com.soltevo.android.td.main.HistoryActivity;

import java.util.HashMap;

public final class DownloadTaskRunnable implements Runnable {
    public final int mode;
    public final HistoryActivity context;
    public final DownloadTask2 download;
    public final HashMap items;

    public DownloadTaskRunnable(HistoryActivity activity, DownloadTask2 task, HashMap map, int mode) {
        this.mode = mode;
        this.context = activity;
        this.download = task;
        this.items = map;
    }

    @Override
    public final void run()
    {
        HashMap items = this.items;
        DownloadTask2 download = this.download;

        switch (this.mode) {
            default:
                HistoryActivity context = this.context;
                Object object = items;
                DownloadTask2 download1 = download;
                // getClass() has no effect here except throwing if context is null.
                context.getClass();
                String file = download.request.getFilePath();
                // a_2 runs with the file path on its own minimum-priority thread, while
                // deleteFiles proceeds at once on the current thread.
                Thread v2_1 = new Thread(new a_2(file, 11));
                v2_1.setPriority(Thread.MIN_PRIORITY);
                v2_1.start();
                DownloadManager.getInstance().deleteFiles(download1);
                //UI update
                context.runOnUiThread(new d_2(context, ((HashMap)object), 25));
                return;
            case 0:
                context = this.context;
                object = items;
                download1 = download;

                context.getClass();
                // The record is removed by request index before the task itself is deleted.
                DownloadManager.getDatabase().remove(download1.request.index);
                DownloadManager.getDatabase().delete(download1);
                MainThread.post2(new RemoveItemTask(context,((HashMap)object)));
        }
        return;
    }
}

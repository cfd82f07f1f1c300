/*
 * Reads the history screen's selection map, whose values are the selected tasks. Only tasks that
 * have a file are handed to DownloadUi.moveDownloads, and a toast is shown when none qualify.
 */
package app.ui;

import app.download.DownloadTask2;
import app.download.DownloadUtils;
import app.download.ui.DownloadUi;
import app.thread.MainThread;
import com.soltevo.android.td.main.HistoryActivity;
import com.soltevo.android.tdmpro.R;
import toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves the files of all selected history entries (the mover screen), then leaves selection mode
 * and redraws the list.
 */
public final class CollectSelectedRunnable implements Runnable
{
    public final HistoryActivity activity;

    public CollectSelectedRunnable(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        ArrayList tasks = new ArrayList();

        for (Map.Entry<HashMap<String, Object>, DownloadTask2> element : this.activity.adapter.selectedItems.entrySet()) {
            DownloadTask2 task = element.getValue();
            if (DownloadUtils.hasFile(task)) {
                tasks.add(task);
            }
        }

        if (!tasks.isEmpty()) {
            DownloadUi.moveDownloads(this.activity.hostActivity, tasks);
        } else {
            //No files selected.
            ToastHelper.showCenterLong(this.activity.hostActivity, this.activity.getString(R.string.noFilesSelected));
        }

        // The selection is cleared before selection mode is left, and only when the adapter is in
        // that mode.
        if (activity.adapter.selectionMode) {
            activity.clearSelection();
            activity.setSelectionMode(false);
        }

        // Posted to the main thread so the adapter is notified there. The redraw happens in every
        // outcome, including the empty case where only the toast was shown.
        MainThread.post2(new Runnable() {
            @Override
            public final void run() {
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
}

package app.ui;

import android.content.Context;

import app.download.DownloadTask2;
import app.util2.DownloadManager;
import toast.ToastHelper;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.td.main.HistoryActivity;

/**
 * Background task that performs a single action on a download entry.
 *
 * <p>Supported actions:</p>
 * <ul>
 *   <li>{@code 0} – scan the downloaded file</li>
 *   <li>any other value – restart the download and show a toast</li>
 * </ul>
 */
public final class DownloadActionTask implements Runnable {

    public final HistoryActivity host;
    public final DownloadTask2 item;

    /** The action to perform: 0 scans the file, anything else restarts the download. */
    public final int actionCode;

    public DownloadActionTask(HistoryActivity activity, DownloadTask2 downloadItem, int action) {
        actionCode = action;
        host = activity;
        item = downloadItem;
    }


    @Override
    public void run() {
        // Any code other than 0 restarts, so an unknown action code also restarts the download.
        switch (actionCode) {
            case 0:
                // Scans the file at the request's path, which must point to a finished download
                // for the scan to be useful.
                app.fileops.FileActions.scanMediaFile(host.hostActivity, item.request.getFilePath());
                break;

            default:
                DownloadManager.getInstance().restart(item);
                Context context = host.hostActivity;
                // 81 = bottom, horizontally centred
                ToastHelper.makeToast(context, 81, 0, context.getString(R.string.downloadRestarting));
                break;
        }
    }
}

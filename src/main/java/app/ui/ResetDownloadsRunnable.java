/*
 * Resets every download shown in the queue adapter by passing each row map to
 * removeDownloadFromMap, then recomputes the total speed and shows a short centered toast. The
 * speed update follows the loop, so it runs only after all rows have been processed.
 */
package app.ui;

import android.content.Context;

import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.tdmpro.R;
import toast.ToastHelper;

import java.util.HashMap;

public final class ResetDownloadsRunnable implements Runnable {

    public final DownloadQueueActivity owner;

    public ResetDownloadsRunnable(DownloadQueueActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        DownloadQueueActivity owner = this.owner;

        for (int x = 0; x < owner.adapter.getCount(); x++) {
            HashMap item = (HashMap) owner.adapter.getItem(x);
            DownloadQueueActivity.removeDownloadFromMap(item);
        }

        owner.updateTotalSpeed();

        Context context = owner.hostActivity;

        ToastHelper.showCenterShort(context,context.getString(R.string.downloadsReset));
    }

}

/*
 * Prepares the download queue list and reloads it in the background. It applies the view mode with
 * the blank icon and updates the thumbnail size, then submits a DownloadListRefresher to the
 * owner's executor, so the refresh is queued only after both settings are applied.
 */
package app.ui;

import app.menu.BaseActivity;
import com.soltevo.android.td.main.DownloadQueueActivity;
import icons.IconHelper;

public final class StartDownloadsRunnable implements Runnable
{
    public final DownloadQueueActivity owner;

    public StartDownloadsRunnable(DownloadQueueActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        DownloadQueueActivity owner = this.owner;
        BaseActivity context = owner.hostActivity;



        IconHelper.applyViewMode(IconHelper.blankIcon);

        owner.updateThumbnailSize();

        BaseActivity host = owner.hostActivity;

        owner.executor.execute(new DownloadListRefresher(owner, false, host));
    }

}

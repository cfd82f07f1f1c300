/*
 * Opens the download prompt screen for a link found in the browser. The URL, base name, referer,
 * origin page, user agent, page title and mode flag travel to the prompt as intent extras. All
 * fields are final and copied unchanged into the reposted task, so the second stage sees exactly
 * what the first was given.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;

import app.download.DownloadQueueManager;
import app.thread.MainThread;
import com.soltevo.android.tdmpro.main.TDMDownloadPromptActivity;
import com.soltevo.android.tdmpro.main.TDMWebBrowserActivity;

public final class BrowserDownloadTask implements Runnable
{
    public final String url, basename, referer, originUrl, userAgent, pageTitle;
    public final boolean mode;
    public final int taskId;
    public final TDMWebBrowserActivity activity;

    // taskId 0 waits a second and reposts itself on the main thread as taskId 1, which opens the download prompt
    public BrowserDownloadTask(final TDMWebBrowserActivity activity, final String url, final boolean mode, final String basename, final String referer, final String originUrl, final String userAgent, final String pageTitle, final int taskId)
    {
        this.taskId = taskId;
        this.activity = activity;
        this.url = url;
        this.mode = mode;
        this.basename = basename;
        this.referer = referer;
        this.originUrl = originUrl;
        this.userAgent = userAgent;
        this.pageTitle = pageTitle;
    }

    public final void run()
    {
        TDMWebBrowserActivity activity;
        String url;
        boolean mode;
        String basename;
        String referer;
        String originUrl;
        String userAgent;
        String pageTitle;
        activity = this.activity;
        url = this.url;
        mode = this.mode;
        basename = this.basename;
        referer = this.referer;
        originUrl = this.originUrl;
        userAgent = this.userAgent;
        pageTitle = this.pageTitle;
        switch (this.taskId)
        {
            case 0:
                // This sleep blocks whichever thread runs id 0 for one second; an interrupt is
                // swallowed and the repost still happens.
                try {Thread.sleep(1000);} catch (InterruptedException e){}
                MainThread.post2(new BrowserDownloadTask(activity,url, mode, basename, referer,originUrl,userAgent,pageTitle,1));
                break;
            // Every id other than 0 takes this branch, not only 1.
            default:
                try
                {
                    DownloadQueueManager.getInstance();
                    final Intent downloadPromptIntent = new Intent(activity.
                            getBaseContext(), TDMDownloadPromptActivity.class);
                    downloadPromptIntent.putExtra("url", url);
                    downloadPromptIntent.putExtra("from", "turbod");
                    downloadPromptIntent.putExtra("mode", mode);
                    downloadPromptIntent.putExtra("basename", basename);
                    downloadPromptIntent.putExtra("referer", referer);
                    downloadPromptIntent.putExtra("originUrl", originUrl);
                    downloadPromptIntent.putExtra("userAgent", userAgent);
                    downloadPromptIntent.putExtra("pageTitle", pageTitle);
                    // Request code 1005 is what the activity's onActivityResult receives when the
                    // prompt returns. Any exception while building or starting the intent is
                    // dropped, so no prompt appears and nothing is reported.
                    activity.startActivityForResult(downloadPromptIntent,
                            1005);
                }
                catch (final Exception e2)
                {}
                break;
        }
    }

}

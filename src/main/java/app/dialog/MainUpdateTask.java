/*
 * Runs one of several results-screen jobs by action code. Code 1 processes the selected items, 3
 * polls for new results, 4 clears and reloads the list, and any other code refreshes the adapter.
 */
package app.dialog;

import app.util2.DownloadManager;

public final class MainUpdateTask implements Runnable
{
    public final UrlGrabberActivity activity;
    public final int action;

    public MainUpdateTask(UrlGrabberActivity activity,int action)
    {
        this.action=action;
        this.activity=activity;
    }

    @Override
    public final void run()
    {
        switch (action)
        {
            case 1:
                // lastError is reset only when processing returns a non-null result.
                if (activity.processSelectedItems() != null)
                {
                    UrlGrabberActivity.lastError=null;
                }
                return;
            case 3:
                // polls once a second and sends a message whenever new results have arrived
                try
                {
                    // The loop ends once resultsReady is set. Message 1022 goes out only when the
                    // count grew since the previous tick, e.g. from 5 to 8. An interrupt or any
                    // other exception ends polling silently.
                    while (!UrlGrabberActivity.resultsReady)
                    {
                        if (UrlGrabberActivity.lastResultCount < activity.results.size())
                            DownloadManager.sendMessage(1022, activity.uiHandler);
                        UrlGrabberActivity.lastResultCount = activity.results.size();
                        Thread.sleep(1000L);
                    }
                }
                catch (Exception e)
                {
                }
                return;
            case 4:
                activity.clearResultList(true);
                activity.loadResultsAsync();
                return;
            default:
                // This branch notifies the adapter directly, so it must run on the UI thread.
                activity.resultAdapter.notifyDataSetChanged();
                return;
        }
    }
}

/*
 * Runnable that carries a queue manager, a download request and an action code, and when run hands
 * the request to the manager's handleAction.
 */
package app.download;

import download.DownloadRequest;

public final class ActionRunnable implements Runnable
{
    public final int action;
    public final DownloadQueueManager owner;
    public final DownloadRequest callback;
    
    public ActionRunnable(final DownloadQueueManager owner, final DownloadRequest callback, final int action) {
        this.action = action;
        this.owner = owner;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        final int action = this.action;
        final DownloadRequest callback = this.callback;
        final DownloadQueueManager owner = this.owner;
        // Both branches make the same call, so the action code does not change what runs.
        switch (action) {
            case 0: {
                owner.handleAction(callback);
                break;
            }
            default: {
                owner.handleAction(callback);
                break;
            }
        }
    }
}

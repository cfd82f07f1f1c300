/*
 * Decides how to reload the results screen. With no URLs and no base URL, or when reload isn't
 * allowed, it goes through shareUrls. Otherwise it clears the list and queues a search (ActionTask
 * action 0) on the executor. A null urls list does nothing.
 */
package app.dialog;

public final class RefreshTask implements Runnable
{
    public final UrlGrabberActivity activity;
    public final boolean reloadAllowed,forceLoad,flag;

    public RefreshTask(UrlGrabberActivity activity,boolean reloadAllowed,boolean forceLoad,boolean flag)
    {
        this.activity=activity;
        this.reloadAllowed=reloadAllowed;
        this.forceLoad=forceLoad;
        this.flag=flag;
    }


    @Override
    public final void run()
    {
        UrlGrabberActivity _this=activity;
        if (_this.urls == null)
            return;
        if ((_this.urls.isEmpty() && UrlGrabberActivity.baseUrl == null))
            _this.shareUrls(forceLoad);
        else if (reloadAllowed)
        {
            // flag keeps the current results: the list is cleared only when flag is false, and
            // flag is handed on to the search.
            boolean clearUrl = !flag;
            _this.clearResultList(clearUrl);
            _this.executor.execute(new ActionTask(_this,flag,null,0));
        }
        else
            _this.shareUrls(forceLoad);
    }
}

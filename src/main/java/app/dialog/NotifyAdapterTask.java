/*
 * Refreshes the results list of the activity that owns the given filter task, reaching it through
 * owner.activity.
 */
package app.dialog;

public final class NotifyAdapterTask implements Runnable
{
    public final UrlGrabberActivity.FilterResultsTask owner;

    public NotifyAdapterTask(UrlGrabberActivity.FilterResultsTask owner)
    {
        this.owner=owner;
    }

    @Override
    public final void run()
    {
        owner.activity.resultAdapter.notifyDataSetChanged();
    }
}

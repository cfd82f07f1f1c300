/*
 * Sets the activity's suppressRefresh flag whenever the list reports a scroll. Nothing here clears
 * the flag again, and scroll state changes are ignored.
 */
package app.dialog;

import android.widget.AbsListView;

public final class ScrollListener implements AbsListView.OnScrollListener
{
    public final UrlGrabberActivity activity;
    public ScrollListener(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        activity.suppressRefresh=true;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}

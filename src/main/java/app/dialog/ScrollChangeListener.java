/*
 * Resets the activity's search state on every scroll change of the watched view, whatever the
 * offsets.
 */
package app.dialog;

import android.view.View;

public final class ScrollChangeListener implements View.OnScrollChangeListener
{
    public final UrlGrabberActivity activity;

    public ScrollChangeListener(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        activity.onSearchReset();
    }
}

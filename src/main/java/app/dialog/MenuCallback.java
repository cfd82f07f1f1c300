/*
 * Passes the chosen popup menu item, together with the row position captured when the menu was
 * built, to the activity's action handler. The handler runs on the activity's executor rather than
 * inside the menu callback.
 */
package app.dialog;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public final class MenuCallback implements MenuBuilder.Callback
{
    public final UrlGrabberActivity activity;
    public final int position;

    public MenuCallback(UrlGrabberActivity activity,int position)
    {
        this.activity=activity;
        this.position=position;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder m, MenuItem item)
    {
        activity.executor.execute(new Runnable()
        {
            @Override
            public final void run()
            {
                activity.onItemActionSelected(item,position);
            }
        });
        // Returning true marks the item as handled.
        return true;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder m)
    {
    }
}

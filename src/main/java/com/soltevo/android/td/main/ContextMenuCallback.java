/*
 * Routes a chosen context-menu item to a background task for the screen that opened the menu. Each
 * constructor fills exactly one of the two activity fields and leaves the other null.
 * onMenuItemSelected checks queueActivity first and queues the work on that activity's executor,
 * carrying the row position with it.
 */
package com.soltevo.android.td.main;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public final class ContextMenuCallback implements MenuBuilder.Callback {

    public final HistoryActivity activity;

    /** Set instead of {@link #activity} when the menu belongs to the download queue. */
    public final DownloadQueueActivity queueActivity;

    public final int position;

    public ContextMenuCallback(HistoryActivity historyActivity, int position) {
        this.activity = historyActivity;
        this.queueActivity = null;
        this.position = position;
    }

    public ContextMenuCallback(DownloadQueueActivity activity, int position) {
        this.activity = null;
        this.queueActivity = activity;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        if (this.queueActivity != null)
            this.queueActivity.executor.execute(new ContextMenuItemAction(this, menuItem));
        else
            this.activity.executor.execute(new ContextMenuRunnable(this, menuItem));
        // Returning true tells MenuBuilder the selection was consumed, so no other handler sees
        // it.
        return true;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
    }
}

package com.soltevo.android.td.main;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Sends each context menu choice to the activity's executor, so the action runs off the main
 * thread.
 */
public final class ContextMenuCallback implements MenuBuilder.Callback {

    public final DownloadQueueActivity activity;
    public final int position;

    public ContextMenuCallback(DownloadQueueActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        activity.executor.execute(new ContextMenuItemAction(this, item));
        // Always true, so the menu never handles the item any further itself.
        return true;
    }
}

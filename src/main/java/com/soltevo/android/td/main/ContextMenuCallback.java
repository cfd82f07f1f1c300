package com.soltevo.android.td.main;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Hands the chosen context menu item to the executor so the action runs off the UI thread.
 * Returning true marks the selection as handled.
 */
public final class ContextMenuCallback implements MenuBuilder.Callback {

    public final HistoryActivity activity;

    public final int position;

    public ContextMenuCallback(HistoryActivity historyActivity, int position) {
        this.activity = historyActivity;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        this.activity.executor.execute(new ContextMenuRunnable(this, menuItem));
        return true;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
    }
}

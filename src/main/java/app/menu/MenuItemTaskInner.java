package app.menu;

import android.view.MenuItem;

/**
 * Holds the task built from a context-menu selection.
 */
public final class MenuItemTaskInner implements Runnable {
    public final MenuItemTask task;

    public MenuItemTaskInner(MenuItemTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // The selected context item is read but no action is taken on it.
        MenuItemTask t = this.task;
        BaseActivity activity = t.activity;
        MenuItem item = t.item;
    }
}

/*
 * Runs on BaseActivity's executor for a selected context item and only submits MenuItemTaskInner
 * onto that same executor, so the item is reached on a second pass.
 */
package app.menu;

import android.view.MenuItem;

public final class MenuItemTask implements Runnable {
    public final BaseActivity activity;
    public final MenuItem item;

    public MenuItemTask(BaseActivity activity, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.executor.execute(new MenuItemTaskInner(this));
    }
}

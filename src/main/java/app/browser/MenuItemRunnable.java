/*
 * Carries a selected menu item and a mode to the list activity behind a MenuSelectionCallback.
 * When run, it calls that activity's handleItemAction. MenuSelectionCallback queues it on the
 * activity's executor, so the handling runs off the calling thread.
 */
package app.browser;

import android.view.MenuItem;

    public final class MenuItemRunnable implements Runnable {
        public final MenuSelectionCallback owner;
        public final MenuItem item;
        public final int mode;

        public MenuItemRunnable(MenuSelectionCallback menuSelectionCallback, MenuItem menuItem, int i) {
            this.owner = menuSelectionCallback;
            this.item = menuItem;
            this.mode = i;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.owner.owner.handleItemAction(this.item, this.mode);
        }
    }

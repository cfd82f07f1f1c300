/*
 * MenuBuilder callback that moves menu item handling onto the owner activity's executor. Each
 * selection is wrapped with this callback's mode in a MenuItemRunnable and queued, and true is
 * returned at once to mark the event consumed. Menu mode changes are ignored.
 */
package app.browser;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

    public final class MenuSelectionCallback implements MenuBuilder.Callback {
        public final BaseListActivity owner;
        public final int mode;

        public MenuSelectionCallback(BaseListActivity baseListActivity, int i) {
            this.owner = baseListActivity;
            this.mode = i;
        }

        @Override // androidx.appcompat.view.menu.MenuBuilder.Callback
        public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
            BaseListActivity baseListActivity = this.owner;
            baseListActivity.executor.execute(new MenuItemRunnable(this, menuItem, this.mode));
            // Returned before the queued handler runs, so the result never depends on what
            // handleItemAction does.
            return true;
        }

        @Override // androidx.appcompat.view.menu.MenuBuilder.Callback
        public final void onMenuModeChange(MenuBuilder menuBuilder) {
        }
    }

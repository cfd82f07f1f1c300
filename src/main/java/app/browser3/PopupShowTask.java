/*
 * Shows the wrapped menu popup when run and ignores any exception that show throws.
 */
package app.browser3;

import androidx.appcompat.view.menu.MenuPopupHelper;

public final class PopupShowTask implements Runnable {
    public final MenuPopupHelper helper;

    public PopupShowTask(MenuPopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            this.helper.show();
        } catch (Exception ignored) {
        }
    }
}

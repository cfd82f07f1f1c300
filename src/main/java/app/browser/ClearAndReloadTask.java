/*
 * Empties the blocked-domain state in the background. It clears both AppConfig tables and deletes
 * favorites in the owner's mode and in category 3. It then posts ClearDoneTask to the main thread.
 */
package app.browser;

import app.config.AppConfig;
import app.store.FavoritesDb;
import app.thread.MainThread;

public final class ClearAndReloadTask implements Runnable {
    public final DomainBlockActivity owner;

    public ClearAndReloadTask(DomainBlockActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AppConfig.hiddenItems.clear();
        AppConfig.hiddenValues.clear();
        FavoritesDb.getInstance(owner.hostActivity).deleteByCategory(owner.mode);
        FavoritesDb.getInstance(owner.hostActivity).deleteByCategory(3);

        MainThread.post(new ClearDoneTask(this));
    }
}

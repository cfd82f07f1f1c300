/*
 * Calls the owner's onDataChanged hook, which DomainBlockActivity turns into a ClearAndReloadTask.
 */
package app.browser;

public final class RefreshRunnable implements Runnable {
    public final BaseListActivity owner;

    public RefreshRunnable(BaseListActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.onDataChanged();
    }
}

/*
 * Main-thread follow-up to ClearAndReloadTask that empties the owner's rows and tells its adapter
 * to redraw; the adapter must exist.
 */
package app.browser;

public final class ClearDoneTask implements Runnable {
    public final ClearAndReloadTask task;

    public ClearDoneTask(ClearAndReloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.owner.entries.clear();
        task.owner.adapter.notifyDataSetChanged();
    }
}

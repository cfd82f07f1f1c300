/*
 * Runnable that calls notifyDataSetChanged on the FileListAdapter it holds, so a refresh can be
 * scheduled later.
 */
package app.downloads;

public final class NotifyDataSetChangedTask implements Runnable {
    public final FileListAdapter adapter;

    public NotifyDataSetChangedTask(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}

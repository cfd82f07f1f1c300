package androidx.core.content.res;

import app.download.DownloadTask2;
import app.download.ResumableSegment;

/**
 * Runnables taking an owner and an index.
 */
public final class a_2 implements Runnable {

    public final Object owner;
    public final int index;
    public final int kind;

    public a_2(Object owner, int index, int kind) {
        this.owner = owner;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // Remove: the deleted row leaves the list
                app.browser.BaseListActivity list = (app.browser.BaseListActivity) owner;
                // index must be within entries; the rows after it shift down by one.
                list.entries.remove(index);
                list.adapter.notifyDataSetChanged();
                break;
            }
            case 2:
                // the prompt's network choice: the position is the bind policy
                new app.ui.NetworkSelectRunnable(((app.ui.ItemSelectedListener) owner).owner, index, 2).run();
                break;
            case 3: {
                // stop one connection of a download being cancelled
                DownloadTask2 task = (DownloadTask2) owner;
                // A missing segment list, or an index past its end, is skipped quietly. A negative
                // index still throws.
                ResumableSegment segment = task.segments != null && index < task.segments.size() ? task.segments.get(index) : null;
                if (segment != null) {
                    segment.stop();
                }
                break;
            }
        }
    }
}

/*
 * Reapplies preview settings and the adapter layout, then either rebuilds the adapter and reloads
 * the results or only redraws the list on the main thread.
 */
package app.dialog;

import app.thread.MainThread;

/**
 * Rebuilds and reloads the results when a setting changed, otherwise only
 * refreshes the adapter on the main thread.
 */
public final class UpdateStateRunnable implements Runnable {

    public final UrlGrabberActivity activity;

    public UpdateStateRunnable(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final UrlGrabberActivity a = activity;
        boolean changed = a.applyPreviewSettings();
        // Each setup call runs before its || is evaluated, so all three always execute; changed
        // only records whether any of them reported a change.
        if (a.matchesActivity(a) || changed) changed = true;
        if (a.configureAdapterLayout() || changed) changed = true;
        if (changed) {
            a.initAdapter(true);
            a.loadResultsAsync();
        } else if (a.resultAdapter != null) {
            // post2 moves the redraw onto the main thread, since this runnable is queued on the
            // executor.
            MainThread.post2(new Runnable() {
                @Override
                public void run() {
                    a.resultAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}

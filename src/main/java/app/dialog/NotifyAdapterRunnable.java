/*
 * Signals the activity's result adapter that its data changed so the list redraws; the adapter
 * must not be null.
 */
package app.dialog;

/**
 * Refreshes the result adapter of UrlGrabberActivity.
 */
public final class NotifyAdapterRunnable implements Runnable {

    public final UrlGrabberActivity activity;

    public NotifyAdapterRunnable(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resultAdapter.notifyDataSetChanged();
    }
}

package app.dialog;

/**
 * Clears the selection of the result adapter and refreshes it.
 */
public final class ClearListRunnable implements Runnable {

    public final UrlGrabberActivity activity;

    public ClearListRunnable(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The selection is cleared before the refresh so that no item still shows as selected.
        activity.resultAdapter.selected.clear();
        activity.resultAdapter.notifyDataSetChanged();
    }
}

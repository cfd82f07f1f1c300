package control;

/**
 * Cancellation marks of one link search: canceled stops the page fetch after it connects,
 * stopped is set by the stop command of the grabber.
 */
public final class CancelFlag {
    /**
     * Volatile, so a flag set on one thread is seen by the fetching thread without locking.
     */
    public volatile boolean canceled;
    public volatile boolean stopped;
}

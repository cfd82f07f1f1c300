package playback;

/**
 * What the connections / speed dialog reads and changes: either a download being set up in the
 * prompt or one already in the queue.
 */
public interface Playback {

    /** Connections, counted from 1. */
    int getIndex();

    /** 1 for a download not yet started (its choice also becomes the default), 0 otherwise. */
    int getState();

    /** Size in bytes; Long.MAX_VALUE when the server gave none, so one connection only. */
    long getLength();

    /** Reads the values again before the dialog checks them. */
    void reset();

    /** Sets the speed limit in bytes per second (0 = none). */
    void seek(long bytesPerSec);

    /** The speed limit in bytes per second. */
    long getPosition();

    /** Applies a new number of connections. */
    void setConnections(int count);
}

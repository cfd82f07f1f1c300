/*
 * Checked exception whose message is always the fixed text Stopped.
 */
package app.download;

public final class StoppedException extends Exception
{
    public StoppedException() {
        super("Stopped");
    }
}

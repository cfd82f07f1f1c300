/*
 * Checked exception carrying a message; a task failing with it is never auto-reconnected.
 */
package app.download;

public final class DownloadException extends Exception
{
    public DownloadException(String s) {
        super(s);
    }
}

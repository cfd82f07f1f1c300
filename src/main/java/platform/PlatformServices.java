package platform;

import app.util2.DownloadManager;

/** The download manager the app set up at start. */
public final class PlatformServices
{
    /**
     * Null until set at start.
     */
    public static DownloadManager downloadManager;
}

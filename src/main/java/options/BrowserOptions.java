package options;

/** The browser features of this build; AppInitializer switches them on at start. */
public final class BrowserOptions
{
    /**
     * All false until switched on; a feature stays off if start-up never sets it.
     */
    public static boolean enabled, adBlockEnabled, cookiesEnabled, desktopModeEnabled, historyEnabled,
            imageDetectionEnabled, javascriptEnabled, popupBlockingEnabled, privateModeEnabled,
            videoDetectionEnabled;
}

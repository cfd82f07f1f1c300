package app.settings;

import java.util.ArrayList;

/**
 * Switches and limits of the link grabber screen.
 */
public final class AppSettings {
    /** Show the size column (and offer sorting by size). */
    public static boolean showSizeColumn = true;
    /** Keep loaded thumbnails in the disk cache. */
    public static boolean verbose = false;
    /**
     * Four independent switches, one per preview type. All start on, and each can be turned off
     * without touching the others.
     */
    public static boolean imagePreviewEnabled = true;
    public static boolean videoPreviewEnabled = true;
    public static boolean documentPreviewEnabled = true;
    public static boolean audioPreviewEnabled = true;
    /** Most rows one search lists. */
    public static int maxItems = 2000;
    /** Downloads queued per request when the selection is queued. */
    public static int batchSize = 10;
    /** Show the settings item. */
    public static boolean settingsEnabled = true;
    /** Hosts whose pages are not searched. */
    public static ArrayList<String> videoHosts = new ArrayList<String>();
    /** A long press on a row opens its action menu. */
    public static boolean longClickEnabled = true;
    /** Show the download item. */
    public static boolean downloadButtonEnabled = true;
    /** Offer multi-selection. */
    public static boolean multiSelectEnabled = true;
    /** Most page addresses one search takes. */
    public static int maxRequests = 20;
}

/*
 * Holds app-wide settings as static fields that other code reads and writes directly, with no
 * instances. Final fields are constants fixed here. The activity-class fields, hasDownloads and
 * recentItems start as null, false or a default, and AppInitializer.init fills them; it also swaps
 * browserSettingsActivity for its own settings screen. getFaviconPath is the one method: it
 * derives a cache path once and keeps it in a mutable static.
 */
package app.config;

import android.content.Context;

import eula.Eula;

import java.util.ArrayList;
import java.util.Hashtable;

public class AppConfig
{
	public static final boolean enabled = true ;
	public static final String homeUrl = "https://google.com" ;
	/**
	 * Null until AppInitializer.init replaces it with a fresh list copied from defaultExtensions.
	 */
	public static ArrayList<String> recentItems ;
	/**
	 * Empty, so the list built from it at startup starts out empty too.
	 */
	public static final String defaultExtensions[] = new String[]{ } ;
	public static final boolean trackingEnabled = true ;
	public static boolean notificationsEnabled = true;
	/**
	 * The size of one list page, and the period in ms that the progress notification's step is
	 * worked out from: 500 gives an update on every fourth tick of timerPeriod.
	 */
	public static final int maxCount = 500 ;
	public static final boolean loggingEnabled = true ;
	public static boolean hasDownloads ;
	public static boolean hasRecent;
	public static Class<?> browserSettingsActivity = app.browser.SettingsActivity.class;
	public static Class<?> bookmarksActivity;
	public static Class<?> blockerActivity;
	public static Class<?> webHistoryActivity;
	
	// Set by AppInitializer at start.
	public static boolean autoRetry, backgroundDownloads, configured, cookiesEnabled,
			linkExtractionEnabled, multiThreaded, proEnabled, queueEnabled, resumeSupported,
			speedLimitEnabled, useFilesDir, useInternalStorage, wifiOnlySupported;
	public static int refreshInterval = 1000;
	public static int maxRetries = 3;
	public static int maxConcurrent = 2;
	public static int numThreads;

	// The full build's choices, which nothing changes.
	public static boolean debug, debugMode, verbose, featureFlag, connModeDefault;
	public static boolean alarmsEnabled = true, autoRetryAllowed = true, cookieStoreSupport = true,
			cookieSupport = true, cookiesDefault = true, databaseEnabled = true, forceNetwork = true,
			httpsSupported = true, multiNetworkEnabled = true, networkAware = true, preallocate = true,
			refererSupport = true, segmentsDetailDefault = true, serviceMode = true,
			showSegmentsDefault = true, youtubeSupport = true;
	public static int defaultDownThreads = 4;
	public static int defaultConcurrDownloads = 2;
	public static int defaultConcurrentDownloads = 2;
	public static long timerPeriod = 1000;
	public static boolean defaultMode = true, defaultOptions = true;
	public static boolean screenOnDefault, hideDownloadOption;

	/**
	 * Hashtable methods are synchronized and reject null keys and values with a
	 * NullPointerException.
	 */
	public static final Hashtable<String, String> hiddenItems = new Hashtable<String, String>();
	public static final Hashtable<String, String> hiddenValues = new Hashtable<String, String>();

	public static String faviconPath = null ;

	public static String getFaviconPath(Context context)
	{
		// The first call's context fixes the path; later calls return the cached string whatever
		// context they pass.
		if(faviconPath==null)
			faviconPath = Eula.getCachePath(context) + "/favicon"  ;
		return faviconPath;
	}
}

package app.config;

import android.content.Context;

import eula.Eula;

import java.util.ArrayList;
import java.util.Hashtable;

public final class AppConfig
{
	public static final boolean enabled = true ;
	public static final String homeUrl = "https://google.com" ;
	public static ArrayList<String> recentItems ;
	/**
	 * Empty, so the recent list starts empty at init.
	 */
	public static final String defaultExtensions[] = new String[]{ } ;
	public static final boolean trackingEnabled = true ;
	public static final boolean notificationsEnabled = true;
	public static final int maxCount = 50 ;
	public static final boolean loggingEnabled = true ;
	public static boolean hasDownloads ;
	public static boolean hasRecent;
	public static Class<?> browserSettingsActivity = app.browser.SettingsActivity.class;
	public static Class<?> bookmarksActivity;
	public static Class<?> blockerActivity;
	public static Class<?> webHistoryActivity;
	
	public static final Hashtable<String, String> hiddenItems = new Hashtable<String, String>();
	public static final Hashtable<String, String> hiddenValues = new Hashtable<String, String>();

	/**
	 * Built lazily on first call and then reused, whatever context is passed later.
	 */
	public static String faviconPath = null ;

	public static String getFaviconPath(Context context)
	{
		// Not synchronized; concurrent first calls may each build the path, which gives the same
		// string.
		if(faviconPath==null)
			faviconPath = Eula.getCachePath(context) + "/favicon"  ;
		return faviconPath;
	}
}

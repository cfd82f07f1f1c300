package app.settings;

import app.config.AppConfig;
import app.network2.BindPolicy;
import app.prefs.PreferenceReader;
import app.store.PrefStore;

public class Settings2
{
    public static PrefStore settings;

    /**
     * @return autoRetryOnlyWifi.
     */
    public static boolean isAutoRetryOnlyWifi()
    {
        // Both branches give the same default, so debugMode does not change it.
        return ((PreferenceReader)settings).getBoolean("autoRetryOnlyWifiPref", AppConfig.debugMode?true:true);
    }

    public static boolean isAutoRetryQueueOnInterval()
    {
        return ((PreferenceReader)settings).getBoolean("autoRetryQueueOnIntervalPref", AppConfig.debugMode?false:false);
    }

    public static long getAutoRetryTrials()
    {
        // Non-numeric stored text throws NumberFormatException.
        return Integer.parseInt(((PreferenceReader)settings).getString("autoRetryTrialsPref", AppConfig.debugMode?"5":"5"));
    }

    /**
     * Get connection timeout interval in milliseconds.
     * The value is capped to max 1 min.
     * @return The connection timeout interval in milliseconds.
     */
    public static int getConnTimeoutInterval()
    {
        int userInterval = Integer.parseInt(((PreferenceReader)settings).getString("connTimeoutIntervalPref", AppConfig.debugMode?"20000":"20000"));

        // Defensive.
        if(userInterval > 60000)
            userInterval = 60000;

        return userInterval;
    }

    /**
     * @return speedFormat.
     */
    public static int getSpeedFormat()
    {
        int speedFormat = Integer.parseInt(((PreferenceReader)settings).getString("speedFormatPref", AppConfig.debugMode?"1":"1"));
        return speedFormat;
    }

    /**
     * @return enableCookies.
     */
    public static boolean isCookiesEnabled()
    {
        return ((PreferenceReader)settings).getBoolean("enableCookiesPref", AppConfig.cookiesDefault);
    }

    /**
     * @return isScreenOn.
     */
    public static boolean isScreenOn()
    {
        return ((PreferenceReader)settings).getBoolean("screenOnPref", AppConfig.debugMode?true:true);
    }

    public static String getLastDir()
    {
        return ((PreferenceReader)settings).getString("lastDir", null);
    }

    public static BindPolicy getNetworkAdapterType()
    {
        int index = Integer.parseInt(((PreferenceReader)settings).getString("networkAdapterTypePref", AppConfig.debugMode?"1":"1"));
        // The stored index must be within BindPolicy's range or this throws.
        return BindPolicy.values()[index];
    }

    /**
     * @return List of existing network adapters.
     */
    public static String getNetworkAdaptersList()
    {
        // Empty string when no list is stored.
        return ((PreferenceReader)settings).getString("networkAdaptersListPref", "");
    }

    /**
     * Get the number of requested download threads after capping it to 9.
     * @return The number of requested download threads.
     */
    public static int getNumDownThreads()
    {
        // Read as an int, unlike the string-stored settings above.
        int numThreads = ((PreferenceReader)settings).prefs.getInt("numDownThreadsPref", AppConfig.defaultDownThreads);

        // Defensive.
        if(numThreads > 9)
            numThreads = 9;

        return numThreads;
    }

    /**
     * Get the number of concurrent downloads after capping it to the max.
     *
     * @return The number of concurrent downloads.
     */
    public static int getNumConcurrDownloads()
    {
        int numConcurrDownloads = ((PreferenceReader)settings).prefs.getInt("numConcurrDownloadsPref", AppConfig.defaultConcurrDownloads);

        // Defensive.
        if(numConcurrDownloads > 4)
            numConcurrDownloads = 4;

        return numConcurrDownloads;
    }

    /** The counts are read from the preferences on each call, so there is nothing to reload. */
    public static void loadNumDownThreads()
    {
    }

    public static void loadNumConcurrDownloads()
    {
    }

    public static void setBatteryOptimizationRemembered()
    {
        ((PreferenceReader)settings).editor.putBoolean("batteryOptimizationRememberPref", true);
        ((PreferenceReader)settings).save();
    }

    public static void setLastDir(String lastDir)
    {
        ((PreferenceReader)settings).editor.putString("lastDir", lastDir);
        ((PreferenceReader)settings).save();
    }
}

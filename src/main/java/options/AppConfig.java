/*
 * Process-wide options held as public static fields that any code can read and change, with no
 * locking.
 */
package options;

public class AppConfig {
    /**
     * Timeout in milliseconds as a long; the default is one second.
     */
    public static long timeoutMillis = 1000L;
    public static boolean darkTheme = true;
    public static boolean debugMode;
    public static boolean notifications = true;
    public static boolean crashReporting = true;
    public static boolean analyticsEnabled;
    public static boolean prefetchEnabled;
    public static boolean autoUpdate;
    public static boolean syncEnabled;
    public static boolean offlineMode;
    public static boolean strictMode;
    public static boolean betaFeatures;
    public static boolean sandboxMode;
    /**
     * Boxed Integer, so it may hold null, and unboxing null throws NullPointerException.
     */
    public static Integer maxRetries = 3;
    public static Integer batchSize = 1;
    public static boolean welcomeEnabled = true;
    public static boolean telemetryEnabled = true;
}

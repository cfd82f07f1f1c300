/*
 * Three integer constants for awesome bar limits; the thread count is private to this class.
 */
package mozilla.components.browser.awesomebar;

public final class BrowserAwesomeBarKt {
    public static final int INITIAL_NUMBER_OF_PROVIDERS = 5;

    private static final int PROVIDER_QUERY_THREADS = 3;

    public static final int PROVIDER_MAX_SUGGESTIONS = 20;
}

package flags;

/**
 * App-wide feature switch the link grabber reads.
 */
public final class AppFlags {
    /**
     * False until something sets it; the grabber reads whatever it holds at that moment.
     */
    public static boolean enabled;
}

package platform;

/** Tells whether the screen is on and in use. */
public interface ScreenState
{
    /**
     * False means the screen is off or not in use.
     */
    boolean isScreenInteractive();
}

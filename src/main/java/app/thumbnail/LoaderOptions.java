/*
 * Holds mutable loader settings as public fields; maxRetries starts at 3, and every other field
 * starts at false or zero.
 */
package app.thumbnail;

public final class LoaderOptions {
    public boolean keepAspect;
    public int maxRetries = 3;
    public boolean debugLogging = false;
    public boolean cacheEnabled = false;
    public int priority = 0;
    public boolean preferEmbedded;
    public boolean roundCorners;
    public boolean animateLoad;
    public boolean showPlaceholder;
    public boolean enabled;
    public boolean documentPreviews;
    public boolean audioPreviews;
    // The storage permissions the previews were built with.
    public boolean videoAllowed, documentAllowed, imageAllowed, audioAllowed;
}

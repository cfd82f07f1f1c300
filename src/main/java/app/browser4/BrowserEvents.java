package app.browser4;

/** Events of the browser screen. */
public final class BrowserEvents {

    /**
     * Only holds the Listener type; never instantiated.
     */
    private BrowserEvents() {
    }

    /** Loads a page's links for the URL grabber with the given cookies. */
    public interface Listener {
        void loadUrl(String url, String cookies);
    }
}

/*
 * Waits delayMillis on the calling executor thread, then posts to the main thread a javascript:
 * URL load. That script makes body clicks pass the clicked element's outerHTML to
 * tbjsinterface.processClick. Nothing happens when the JsBridge or its WebView is missing.
 */
package app.browser4;

import app.thread.MainThread;

/**
 * Task for injecting JavaScript into pages to report clicked elements
 * to the JS interface.
 */
public final class JsInjectRunnable implements Runnable {
    public final BlockingWebViewClient owner;
    /**
     * The only constructor sets this to 0, so the sleep does not delay the post.
     */
    public final int delayMillis;

    public JsInjectRunnable(BlockingWebViewClient webViewClient) {
        owner = webViewClient;
        delayMillis = 0;
    }

    @Override
    public void run() {
        {
            try {
                Thread.sleep(delayMillis);
            } catch (Exception ignored) {
            }
            try {
                // Posted because WebView calls such as loadUrl must run on the UI thread.
                MainThread.post2(new Runnable() {
                    @Override
                    public void run() {
                        if (owner.engineView.getWebjsinterface() != null) {
                            JsBridge jsInterface = owner.engineView.getWebjsinterface();
                            if (jsInterface.engineView.getWebView() != null) {
                                try {
                                    // Assigning document.body.onclick replaces any earlier
                                    // handler, so running this after each page finish does not
                                    // stack handlers.
                                    jsInterface.engineView.getWebView().loadUrl("javascript: " +
                                            "document.body.onclick = function(e){ " +
                                            "    console.log('clicked: ' + e.target.outerHTML); " +
                                            "    tbjsinterface.processClick(e.target.outerHTML); " +
                                            "};");
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

}

/*
 * Marks the fragment as loading and asks its WebView to run a script that passes the inner markup
 * of the page's html element to a JavaScript interface method named processHTML.
 */
package app.browser3;

import android.webkit.WebView;

import app.browser4.JsBridge;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class HtmlProcessingTask implements Runnable {
    public final MozacBrowserFragment fragment;

    public HtmlProcessingTask(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        MozacBrowserFragment fragment = this.fragment;
        // Set before any check, so the flag is true even when there is no bridge, no WebView or
        // the script call throws.
        fragment.loading = true;
        JsBridge jsBridge = fragment.engineView.getWebjsinterface();
        if (jsBridge != null) {
            try {
                WebView webView = jsBridge.engineView.getWebView();
                if (webView != null) {
                    webView.loadUrl("javascript:window. tbjsinterface.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
            } catch (Exception ignored) {
            }
        }
    }
}

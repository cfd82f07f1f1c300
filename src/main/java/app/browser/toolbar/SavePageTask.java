/*
 * Runnable that saves the page shown in the toolbar's browser fragment through the host activity,
 * passing the page title, its URL and an image file name. It returns early when there is no
 * session manager or no selected session. Any exception raised while reading the WebView or saving
 * is swallowed, so a failed save is silent.
 */
package app.browser.toolbar;

import android.net.Uri;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacToolbar;

import history.AppServices;

public final class SavePageTask  implements Runnable {

    public final MozacToolbar toolbar;

    public SavePageTask(final MozacToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        final MozacBrowserFragment fragment = this.toolbar.browserFragment;
        if (AppServices.instance.getSessionManager() == null || AppServices.instance.getSessionManager().getSelectedSession() == null) {
            return;
        }
        try {
            final String currentUrl = fragment.engineView.getWebView().getUrl();
            final String title = fragment.engineView.getWebView().getTitle();

            final Uri parse = Uri.parse(currentUrl);
            final String host = parse.getHost();
            final int port = parse.getPort();
            // The key is the host plus any explicit port, e.g. "example.org:8080"; a URL without a
            // port makes getPort return -1, so only the host is used.
            String hostname = host;
            if (port > 0) {
                hostname = host + ":" + port;
            }
            // the image file name is derived from the page's host and port
            final int hostHash = hostname.hashCode();

            // The name is the decimal hashCode, which can be negative, e.g. "-1234.png".
            String imgFile = hostHash + ".png";
            fragment.getHostActivity().savePage(title, currentUrl, imgFile);
        } catch (Exception e) {
            // ignore
        }
    }
}

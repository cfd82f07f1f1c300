package app.browser3;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.DialogTask;
import app.thread.MainThread;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

/**
 * The client of the hidden WebView that a page's new window is opened in. The first address the
 * window goes to is taken from it (the view is stopped, removed and destroyed) and handed to
 * DialogTask kind 2, which blocks it, asks about it or opens it in a tab.
 */
public final class PopupWebViewClient extends WebViewClient implements BrowserOwner {
    public final MozacBrowserFragment fragment;
    public final WebView popupView;
    /** Set once the address is taken, so later callbacks of the same window do nothing. */
    public boolean handled;

    public PopupWebViewClient(MozacBrowserFragment fragment, WebView popupView) {
        this.fragment = fragment;
        this.popupView = popupView;
    }

    @Override
    public MozacBrowserFragment getFragment() {
        return fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        takeUrl(request.getUrl().toString());
        // Returning true keeps the popup from loading the address itself; takeUrl hands it on
        // instead.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        takeUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Also takes the address when a load starts, whichever callback comes first; handled keeps
        // it to one.
        takeUrl(url);
    }

    private void takeUrl(String url) {
        // The window starts on about:blank before it is sent to its address.
        if (handled || url == null || url.equals("about:blank")) {
            return;
        }
        // Set before the view is stopped and removed, so callbacks those steps trigger return
        // early.
        handled = true;
        popupView.stopLoading();
        fragment.altWebView.removeView(popupView);
        // Destroyed after the callback returns, not from inside the view's own callback.
        MainThread.post2(new Runnable() {
            @Override
            public void run() {
                popupView.destroy();
            }
        });
        // The main view's user agent goes along, so the address is requested as the browser view
        // would request it.
        String userAgent = fragment.engineView.getWebView().getSettings().getUserAgentString();
        fragment.browserExecutor.execute(new DialogTask(this, url, userAgent, 2));
    }
}

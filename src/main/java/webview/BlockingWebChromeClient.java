package webview;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser4.BlockingWebViewClient;
import app.browser4.HitTestTask;
import app.browser4.WebViewClientAccess;
import com.soltevo.android.tbmozac.view.MozacEngineView;

/**
 * The chrome client of the engine view's WebView: hands each callback to the engine's own client
 * (progress, title, full screen, JS dialogs), or to the default behaviour when there is none; new
 * windows go through the popup checks.
 */
public class BlockingWebChromeClient extends WebChromeClient {

    public final MozacEngineView engineView;
    public final WebChromeClient delegate;

    public BlockingWebChromeClient(MozacEngineView engineView, WebChromeClient delegate) {
        this.engineView = engineView;
        this.delegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Without a delegate, progress, title and icon updates are dropped.
        if (delegate != null) delegate.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate != null) delegate.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (delegate != null) delegate.onReceivedIcon(view, icon);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Without a delegate, the full-screen view is refused by telling its callback at once that
        // it is hidden.
        if (delegate != null) delegate.onShowCustomView(view, callback);
        else callback.onCustomViewHidden();
    }

    @Override
    public void onHideCustomView() {
        if (delegate != null) delegate.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Without a delegate, the base class's answer is returned; its default is false, so the
        // WebView shows its own dialog.
        return delegate != null ? delegate.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate != null ? delegate.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate != null ? delegate.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * A page opens a window: on its own thread HitTestTask gives the request a hidden popup WebView
     * whose client checks the URL (popup and domain blocking) before it opens as a tab.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The view's current client decides whether the popup checks apply.
        WebViewClient client = WebViewClientAccess.getWebViewClient(view);
        if (client instanceof BlockingWebViewClient) {
            // The hit test is read here, before the thread starts. Returning true tells the
            // WebView that the new window will come through resultMsg, which HitTestTask now
            // holds.
            new Thread(new HitTestTask((BlockingWebViewClient) client, view.getHitTestResult(), resultMsg)).start();
            return true;
        }
        // Other clients go to the delegate; without one, false refuses the window.
        return delegate != null && delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (delegate != null) delegate.onCloseWindow(window);
    }
}

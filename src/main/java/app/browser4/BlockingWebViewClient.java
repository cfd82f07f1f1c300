/*
 * Wraps an optional delegate WebViewClient and checks request, navigation and page URLs against
 * DomainBlockActivity.findBlockedKey. On a match it records the domain on engineView, posts a
 * TrackingIndicatorUpdater when a host is set, and then returns an empty response, cancels the
 * navigation or stops the load; URLs with no match go on to the delegate, or to the superclass
 * where there is none. The pageFinished flag is cleared by onPageStarted and set by onLoadResource
 * or onPageFinished. allowedSslErrors is filled from the SSL confirmation dialog and read by
 * onReceivedSslError. clientExecutor runs the history and script-injection tasks off the UI
 * thread.
 */
package app.browser4;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.SpannableString;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import app.browser.DomainBlockActivity;
import app.browser3.FragmentRegistrationTask;
import app.browser3.TrackingIndicatorUpdater;
import app.thread.MainThread;
import com.soltevo.android.tbmozac.main.FragmentRunnable;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacEngineView;
import com.soltevo.android.tdmpro.R;
import app.dialog2.DialogHelper;
import app.util.UtilBase;

import java.util.ArrayList;
import java.util.HashMap;

public final class BlockingWebViewClient extends WebViewClient {
    public static final int INITIAL_STATE = 0;
    public final MozacEngineView engineView;
    /**
     * Keys come from sslErrorKey: the URL's host, or the whole URL when it has no host. Values are
     * the SslError primary codes the user chose to proceed past. SslProceedListener writes it and
     * onReceivedSslError reads it.
     */
    public final HashMap<String, ArrayList<Integer>> allowedSslErrors = new HashMap();
    /**
     * Every use casts this to MozacBrowserFragment; while it is null, indicator updates,
     * thumbnails and toolbar work are skipped.
     */
    public BrowserHost host;
    /**
     * Runs HistoryRecordRunnable and JsInjectRunnable away from the WebView callbacks.
     */
    public final UtilBase.NamedExecutor clientExecutor = new UtilBase.NamedExecutor(1, "ClientExec");
    public final WebViewClient delegate;
    /**
     * Once this is true, onLoadResource stops rewriting the viewport until the next onPageStarted
     * resets it.
     */
    public boolean pageFinished = false;

    public BlockingWebViewClient(MozacEngineView engineView, WebViewClient delegate) {
        this.engineView = engineView;
        this.delegate = delegate;
    }

    /**
     * A null return means "not blocked, keep going". A match returns a response with empty MIME
     * type and encoding and a null body, so that request gets no content while the rest of the
     * page keeps loading.
     */
    public WebResourceResponse blockedResponse(String url) {
        if (url == null) return null;
        String matchedKey = DomainBlockActivity.findBlockedKey(url);
        if (matchedKey != null) {
            engineView.recordBlockedDomain(matchedKey, url);

            if (host != null) {
             // Posted rather than run here because shouldInterceptRequest is called on a WebView
             // background thread.
             MainThread.post2(new TrackingIndicatorUpdater((MozacBrowserFragment) host));
            }
            return new WebResourceResponse("", "", null);
        }
        return null;
    }





    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A request without a URL counts as not blocked and goes on to the registry and the
        // delegate.
        WebResourceResponse blocked = blockedResponse(request.getUrl() == null ? null : request.getUrl().toString());
        if (blocked != null) return blocked;
        // Only requests that passed the block check are recorded.
        if(engineView.getOkyWebResources() != null)
        {
            ResourceRegistry resourcesDetector = engineView.getOkyWebResources();
            try {
                // A request with no Accept header throws inside this try, so it is not recorded,
                // but it still reaches the delegate.
                String  filename = request.getUrl().toString();
                String referer= request.getRequestHeaders().get("Referer");
                String accepts= request.getRequestHeaders().get("Accept");

                // Resource kind from the Accept header: 1 image, 2 video, 3 audio, 0 other
                int header = 0;
                if(accepts.contains("image/")) header = 1;
                else if(accepts.contains("video/")) header = 2;
                else if(accepts.contains("audio/")) header = 3;
                resourcesDetector.addResource(filename, referer, header);
            } catch (Exception e) {}
        }

        // Blocked requests have already returned, so the delegate never sees them.
        if (delegate != null) return delegate.shouldInterceptRequest(view, request);
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse blocked = blockedResponse(url);
        if (blocked != null) return blocked;
        if (delegate != null) return delegate.shouldInterceptRequest(view, url);
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Shared by onPageStarted and onPageFinished. A true result tells the caller to skip all of
     * its remaining work, the delegate call included. stopLoading is posted to the main thread
     * instead of being called directly.
     */
    public boolean handleBlockedPage(WebView view, String url) {
        String matchedKey = DomainBlockActivity.findBlockedKey(url);
        if (matchedKey != null) {
            engineView.recordBlockedDomain(matchedKey, url);

            if (host != null) {
             MainThread.post2(new TrackingIndicatorUpdater((MozacBrowserFragment) host));
            }

            try {
                MainThread.post2(new StopLoadingRunnable(view));
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String matchedKey = DomainBlockActivity.findBlockedKey(url);
        // Returning true cancels the navigation, so the blocked page never begins to load.
        if (matchedKey != null) {
            engineView.recordBlockedDomain(matchedKey, url);
            if (host != null) { MainThread.post2(new TrackingIndicatorUpdater((MozacBrowserFragment) host));
             }

            return true;
        }

        if (delegate != null) return delegate.shouldOverrideUrlLoading(view, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @RequiresApi(24)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same check as the string overload. Here the request URL is assumed non-null.
        String url = request.getUrl().toString();
        String matchedKey = DomainBlockActivity.findBlockedKey(url);
        if (matchedKey != null) {
            engineView.recordBlockedDomain(matchedKey, url);
            if (host != null) { MainThread.post2(new TrackingIndicatorUpdater((MozacBrowserFragment) host));
           }
            return true;
        }

        if (delegate != null) return delegate.shouldOverrideUrlLoading(view, request);
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {

        // Applies only before the page finishes, only to sub-resources whose URL differs from the
        // page URL, and only when the user agent lacks "Mobile". It then forces a 1024px viewport
        // scaled to fit. For example, a clientWidth of 412 gives an initial-scale of about 0.402.
        if(!pageFinished && url != null && view!= null && view.getUrl() != null && !view.getUrl().equals(url) && view.getSettings() != null && !view.getSettings().getUserAgentString().contains("Mobile"))
        {

        view.evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));", null);


        // Posts a further task for this view, run two seconds later on the main thread.
        MainThread.postDelayed2(new androidx.activity.a_2(view, 5),2000);
        }


         // Setting the flag here means the rewrite above runs at most once per page load.
         pageFinished = true;

        // The parent activity's state is saved on every resource load, not only on page events.
        engineView.getParentActivity().saveState();
        ResourceRegistry resourcesDetector = engineView.getOkyWebResources();

        // Resources seen through this callback are recorded with a null referer and kind 0.
        if (resourcesDetector != null) resourcesDetector.addResource(url, null, 0);

        if (delegate != null) delegate.onLoadResource(view, url);
    }



    @Override
    public void onPageFinished(WebView view, String url) {


        // The flag is set before the block check, so a blocked page also ends with it true.
        pageFinished = true;

            if (handleBlockedPage(view, url)) return;

            // The WebView state is captured here, then saved by SessionSaveTask on the
            // WebViewClientAccess.logger executor.
            Bundle session = new Bundle();
            view.saveState(session);
        SessionSaveTask logger = new SessionSaveTask(session,engineView);
        WebViewClientAccess.logger.execute(logger);

        if (delegate != null) delegate.onPageFinished(view, url);

        // The thumbnail is taken after the delegate has handled the finished page.
        if (host != null) ((MozacBrowserFragment) host).thumbnails.captureThumbnail();

        // Inject JavaScript that reports clicked elements to the JS interface
        JsInjectRunnable jsInject = new JsInjectRunnable(this);
        // The task is queued on clientExecutor, and JsInjectRunnable then posts the actual
        // injection back to the main thread.
        clientExecutor.execute(jsInject);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {


        // Clearing the flag lets onLoadResource rewrite the viewport again for this new page.
        pageFinished = false;

        engineView.getParentActivity().saveState();
        // Both per-page lists are cleared before the block check, so a blocked page also starts
        // with them empty.
        engineView.getClickedUrls().clear();
        if (engineView.getOkyWebResources() != null) engineView.getOkyWebResources().resources.clear();

        // A blocked page gets no history entry, no fragment clear, no toolbar focus and no
        // delegate onPageStarted.
        if (handleBlockedPage(view, url)) return;

        String title = view.getTitle();
        // A page that has no title yet is recorded under its URL.
        if (title == null) title = url;

        // HistoryRecordRunnable reads the private flag in its constructor, on this thread, before
        // the task is queued.
        HistoryRecordRunnable historyTask = new HistoryRecordRunnable(this,  url,  title);
        clientExecutor.execute(historyTask);

        ResourceRegistry webResources = engineView.getOkyWebResources();
        if (webResources != null) {
            // The pending map is guarded by webResources.lock, which other threads filling the
            // queue also use.
            synchronized (webResources.lock) {
                webResources.fragments.clear();
            }
        }
        if (host != null) {
            MozacBrowserFragment fragment = (MozacBrowserFragment) host;
            fragment.browserToolbar.requestFocus();
            // FragmentRunnable runs two seconds after the page starts.
            MainThread.postDelayed2(new FragmentRunnable(fragment),2000);

        }

        if (delegate != null) delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate != null) delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate != null) delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    @RequiresApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The decision is made one second later on the main thread, using the view's URL at that
        // moment. The block page is shown only if the view shows the failing URL or about:blank
        // and that URL matches the block list. Any other error reaches the delegate one second
        // late, and super is never called.
        MainThread.postDelayed2(new Runnable() {
            @Override
            public void run() {
                String url = view.getUrl();
                if (url != null && (url.equals(request.getUrl().toString()) || url.equals("about:blank"))
                        && DomainBlockActivity.findBlockedKey(request.getUrl().toString()) != null) {
                    String matchedKey = DomainBlockActivity.findBlockedKey(request.getUrl().toString());
                    engineView.recordBlockedDomain(matchedKey, request.getUrl().toString());
                    view.stopLoading();

                    String htmlData = "<html>Website is blocked by Turbo Web Browser. Use the Block Manager to add or remove domains.</html>";
                    // The failing URL is used as the base URL, so the view's URL stays on the
                    // blocked address while it shows the local notice.
                    view.loadDataWithBaseURL(request.getUrl().toString(), htmlData, "text/html", "UTF-8", null);


                    // When the view was on about:blank, no FragmentRegistrationTask is posted.
                    if (!url.equals("about:blank")) {
                        if (host != null) {
                            MozacBrowserFragment fragment = (MozacBrowserFragment) host;
                            MainThread.post2(new FragmentRegistrationTask(fragment));
                        }
                    }

                } else {
                    if (delegate != null) delegate.onReceivedError(view, request, error);
                }
            }
        }, 1000);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This legacy overload only forwards the error and does no block check.
        if (delegate != null) delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
         MozacEngineView engineView1 = engineView;
        String sslKey = sslErrorKey(error);
        // For a host already in the map, the handler proceeds only when this primary error code
        // was accepted earlier; either way the dialog is not shown again.
        if(allowedSslErrors.containsKey(sslKey))
        {
            if(allowedSslErrors.get(sslKey).contains(error.getPrimaryError())) {
                handler.proceed();
            }
            return;
        }
        else
        {
            SslErrorRunnable uiRunnable;
            // The context is cast to Activity. No dialog appears if there is no context or the
            // activity is finishing.
            if(engineView1.getContext()==null || ((Activity) engineView1.getContext()).isFinishing()) return;
            ((Activity) engineView1.getContext()).runOnUiThread((uiRunnable = new SslErrorRunnable(this,error)));
        }
    }

    /**
     * Uri.getHost leaves out the port and path, so every port and path on one host shares a single
     * entry.
     */
    private static String sslErrorKey(SslError error) {
        String url = error.getUrl();
        if (url == null) return "";
        String sslHost = Uri.parse(url).getHost();
        return sslHost != null ? sslHost : url;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the crash was handled, so the app process is not killed;
        // this holds even when no listener is set.
        if (renderGoneListener != null) renderGoneListener.onRenderGone(view);
        return true;
    }

    public RenderGoneListener renderGoneListener;

    public interface RenderGoneListener {
        void onRenderGone(WebView view);
    }
    /**
     * Lets handleBlockedPage call stopLoading on the main thread.
     */
    private final class StopLoadingRunnable implements Runnable {
        private final WebView webView;

        private StopLoadingRunnable(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void run()
        {
            webView.stopLoading();
        }
    }
    /**
     * Runs on the UI thread. It blanks the page first and then asks the user whether to proceed.
     */
    private final class SslErrorRunnable implements Runnable {
        private final BlockingWebViewClient owner;
        private final SslError error;
        private SslErrorRunnable(BlockingWebViewClient this2, SslError error) {
            this.owner = this2;
            this.error = error;

        }

        @Override
        public void run() {
            // The error page is replaced with about:blank before the dialog, so no content loads
            // behind it.
            owner.engineView.getWebView().stopLoading();
            owner.engineView.getWebView().loadUrl("about:blank");

            // The message is built from the resource text with its <ul>/<li> tags removed, then
            // the SslError text, then the proceed prompt, with blank lines between them.
            SpannableString message = new SpannableString(
                    owner.engineView.getContext().getResources()
                            .getString(R.string.mozac_browser_errorpages_security_ssl_message)
                            .replaceAll("<ul>", "")
                            .replaceAll("<li>", "")
                            .replaceAll("</ul>", "")
                            .replaceAll("</li>", "")
                            .trim()

                            + "\n"
                            + "\n" + new SpannableString(error.toString())
                            + "\n"
                            + "\n"
                            + owner.engineView.getContext().getResources().getString(R.string.SSLErrorProceed));

            // Cancel has no listener, so nothing is recorded; only Proceed updates
            // allowedSslErrors.
            DialogHelper.showConfirmDialog(owner.engineView.getContext().getResources().getString(R.string.error), message, (Activity)owner.engineView.getContext(), "Cancel", null, "Proceed", new SslProceedListener(this), false, -1);
        }
        private final class SslProceedListener implements DialogInterface.OnClickListener {
            private final SslErrorRunnable runnable;
            private SslProceedListener(SslErrorRunnable this2) {
                this.runnable = this2;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Adds the error's primary code to its host's list without duplicates, then
                // reloads the failing URL. For example, host h with code 3 gets the list [3]; the
                // reload raises the same error, and onReceivedSslError now finds 3 and proceeds.
                String sslKey = sslErrorKey(runnable.error);
                if(runnable.owner.allowedSslErrors.containsKey(sslKey))
                {
                    ArrayList<Integer> arrayList =     runnable.owner.allowedSslErrors.get(sslKey);
                    if (!arrayList.contains(runnable.error.getPrimaryError())) {
                        arrayList.add(runnable.error.getPrimaryError());
                    }
                }
                else
                {
                    ArrayList<Integer> arrayList = new ArrayList<Integer>();
                    arrayList.add(runnable.error.getPrimaryError());
                    runnable.owner.allowedSslErrors.put(sslKey,arrayList);
                }
                // The reload is skipped if the engine view no longer has a WebView.
                if (runnable.owner.engineView.getWebView() != null)
                    runnable.owner.engineView.getWebView().loadUrl( runnable.error.getUrl());
             }
        }
    }

    /** Told when a page of the engine view has been rendered. */
    public interface PageStateListener {
    }

    public PageStateListener pageStateListener;

    public interface BrowserHost {
    }
}

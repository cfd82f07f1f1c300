/*
 * Forwards each WebView download request to the hosting activity. It passes the download URL, the
 * engine view's current page URL, the WebView's user-agent setting and a value cached by the
 * engine view under that URL.
 */
package app.browser4;

import android.webkit.DownloadListener;

import app.browser.BaseBrowserActivity;

import com.soltevo.android.tbmozac.view.MozacEngineView;

public final class DownloadHandler implements DownloadListener {
   public final MozacEngineView engineView;

   public DownloadHandler(MozacEngineView engineView) {
      this.engineView = engineView;
   }

   @Override
   public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      MozacEngineView view = this.engineView;
      // The user agent is read from the WebView settings at the moment the download starts.
      String userAgentString = view.getWebView().getSettings().getUserAgentString();
      String currentUrl = view.getCurrentUrl();
      ((BaseBrowserActivity)view.getContext()).startDownload(url, currentUrl, userAgentString, null, false, view.getCachedValue(url));
   }
}

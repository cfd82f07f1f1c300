/*
 * Runs on the main thread as the second half of a JsBridge callback, with the mode choosing the
 * step. Mode 0 injects a script that gathers every iframe's src and inner HTML, then calls
 * processIFrames with the JSON result. Any other mode passes the stored page HTML and iframe table
 * to the bridge's callback. The steps chain: processHTML posts mode 0, its script triggers
 * processIFrames, and that posts mode 1.
 */
package app.browser4;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import java.util.Hashtable;

public final class JsExecTask implements Runnable {
   public final int mode;
   public final JsBridge bridge;

   public JsExecTask(JsBridge bridge, int mode) {
      this.mode = mode;
      this.bridge = bridge;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      JsBridge bridge = this.bridge;
      switch(mode) {
      case 0:
         // Injects a helper that collects each iframe's src and HTML and reports them through processIFrames
         try {
            if (bridge.engineView.getWebView() != null) {
               // A stub returning null is assigned first, and the next line then replaces it with
               // the real helper.
               bridge.engineView.getWebView().loadUrl("javascript:window.getIframeTags = function () { return null } ");
               // An iframe whose document cannot be read, such as one from another origin, still
               // yields a pair with empty HTML and whatever src was read before the error.
               bridge.engineView.getWebView().loadUrl("javascript:window.getIframeTags = function () {     let framesInfo = [];     let counter = 0;     let iframes = document.getElementsByTagName('iframe');     for(i=0; i<iframes.length; i++) {         htmlContents = '';         let src = '';         try {             src = iframes[i].src;             htmlContents = iframes[i].contentWindow.document.documentElement.innerHTML;             console.log('iframe ' + i + ', src: ' + iframes[i].src );             console.log('iframe ' + i + ', html: ' + iframes[i].contentWindow.document.documentElement.innerHTML );         } catch (ex) {             console.log(ex);         }         framesInfo[counter] = [src, htmlContents];         counter++;     }     console.log('framesInfo count: ' + framesInfo.length);     let str = JSON.stringify(framesInfo);     console.log('Str: ' + str);     return str; }");
               // Requires the bridge to be registered under the tbjsinterface name. The helper's
               // JSON string arrives in processIFrames.
               bridge.engineView.getWebView().loadUrl("javascript:window. tbjsinterface.processIFrames( window.getIframeTags() ); ");
            }
         } catch (Exception ignored) {
         }
         return;
      default:
         try {
            JsBridge.JsBridgeCallback callback = bridge.callback;
            // Without a callback, the collected HTML and frames are dropped. The callback must be
            // a MozacBrowserFragment because of the cast.
            if (callback != null) {
               String html = bridge.pageHtml;
               Hashtable<String, String> frames = bridge.iframes;
               ((MozacBrowserFragment)callback).submitPage(html, frames);
            }
         } catch (Exception ignored) {
         }
         return;
      }
   }
}

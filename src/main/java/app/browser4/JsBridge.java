/*
 * Receives data from page JavaScript and stores it on the bridge for main-thread work. Page HTML
 * and the iframe list are kept in fields, and each arrival posts a JsExecTask. Mode 0 follows the
 * HTML and injects script that calls back processIFrames. Mode 1 follows the frames and hands both
 * values to the callback.
 */
package app.browser4;

import android.webkit.JavascriptInterface;

import app.util.UtilBase;
import app.thread.MainThread;

import com.soltevo.android.tbmozac.view.MozacEngineView;

import java.util.Hashtable;

import org.json.JSONArray;

public final class JsBridge {
   public MozacEngineView engineView;
   public final UtilBase.NamedExecutor logger = new UtilBase.NamedExecutor(2, "JSExec");
   public JsBridgeCallback callback;
   public String pageHtml;
   /**
    * processIFrames replaces this whole table rather than editing it, so a reader holding the old
    * reference sees a consistent snapshot.
    */
   public Hashtable<String, String> iframes = new Hashtable<>();

   public JsBridge(MozacEngineView engineView) {
      this.engineView = engineView;
   }

   @JavascriptInterface
   public void processHTML(final String html) {
      this.pageHtml = html;
      // JavascriptInterface methods are called on a WebView background thread, so follow-up work
      // goes through the main thread.
      MainThread.post2(new JsExecTask(this, 0));
   }

   @JavascriptInterface
   public void processClick(final String data) {
      MainThread.post2(new androidx.browser.trusted.d_2(this, data, 14));
   }

   @JavascriptInterface
   public void processIFrames(String json) {
      Hashtable<String, String> frames = new Hashtable<>();
      // A null or unparsable payload leaves the table empty, which still clears earlier frames. A
      // failure partway through keeps the pairs read before it.
      if (json != null) {
         try {
            JSONArray array = new JSONArray(json);

            // Each entry is a [src, html] pair
            for(int i = 0; i < array.length(); ++i) {
               JSONArray entry = (JSONArray)array.get(i);
               // For a duplicate src, the later HTML wins. A non-string entry throws, is caught,
               // and ends the loop.
               frames.put((String)entry.get(0), (String)entry.get(1));
            }
         } catch (Exception ignored) {
         }
      }

      this.iframes = frames;
      MainThread.post2(new JsExecTask(this, 1));
   }

   public interface JsBridgeCallback {
   }
}

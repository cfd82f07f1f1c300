/*
 * Creates a popup WebView for a pending new-window request after a delay of about one second. Once
 * the wait ends, the work is posted to the main thread. There the new WebView is attached to the
 * fragment's alternate container and given a PopupWebViewClient. It is then placed in the request
 * message's transport, and sending the message completes the request.
 */
package app.browser4;

import android.os.Message;
import android.webkit.WebView;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import app.browser3.PopupWebViewClient;
import app.thread.MainThread;

public final class HitTestTask implements Runnable {
   public final BlockingWebViewClient owner;
   public final WebView.HitTestResult hitResult;
   /**
    * Its obj must be a WebView.WebViewTransport, or the cast below throws and the exception is
    * swallowed, so the request never receives a view.
    */
   public final Message resultMessage;

   public HitTestTask(BlockingWebViewClient owner, WebView.HitTestResult hitResult, Message resultMessage) {
      this.owner = owner;
      this.hitResult = hitResult;
      this.resultMessage = resultMessage;
   }

   @Override
   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException ignored) {
      }

      WebView.HitTestResult result = this.hitResult;
      if (result != null) {
         result.getType();
      }

      // Creating a WebView and changing the view tree must happen on the main thread, hence the
      // post.
      MainThread.post2(new Runnable() {
         @Override
         public final void run() {
            HitTestTask task = HitTestTask.this;
            BlockingWebViewClient.BrowserHost host = task.owner.host;
            // With no host, the message is never sent.
            if (host != null) {
               Message message = task.resultMessage;
               // Only a MozacBrowserFragment host is supported, since the host is cast to one
               // here.
               MozacBrowserFragment fragment = (MozacBrowserFragment)host;
               // Hands a freshly created WebView to the pending new-window request
               try {
                  WebView view = new WebView(fragment.getContext());
                  fragment.altWebView.addView(view);
                  view.setWebViewClient(new PopupWebViewClient(fragment, view));
                  ((WebView.WebViewTransport)message.obj).setWebView(view);
                  // Sending the message returns the transport to the WebView that asked for a new
                  // window, which then uses the attached view.
                  message.sendToTarget();
               } catch (Exception ignored) {
               }
            }

         }
      });
   }
}

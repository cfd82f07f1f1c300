/*
 * Retrieves the WebChromeClient or WebViewClient currently set on a WebView. Each getter tries
 * three ways in order and keeps the first non-null result. First comes the androidx WebViewCompat
 * getter when the feature is reported supported. Next is a fixed reflective path through
 * mProvider, mContentsClientAdapter and the client field. Last is a scan of the provider's fields
 * for an object holding a field of the client type. Every exception is caught, so the result is
 * null when all three miss.
 */
package app.browser4;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.util.UtilBase;

import java.lang.reflect.Field;

public final class WebViewClientAccess {
   /**
    * SessionSaveTask queues its file writes here, so saves run on this executor instead of the
    * caller's thread.
    */
   public static final UtilBase.NamedExecutor logger = new UtilBase.NamedExecutor(1, "StateExec");

   public static WebChromeClient getChromeClient(WebView webView) {
      WebChromeClient chromeClient = null;

      try {
         // The feature check tells whether the installed WebView supports the getter. If the
         // Compat call still throws, control drops to the reflective fallbacks.
         if (WebViewFeature.isFeatureSupported("GET_WEB_CHROME_CLIENT"))
            chromeClient = WebViewCompat.getWebChromeClient(webView);
      } catch (Exception exception) {
         chromeClient = null;
      }

      // Falls back to reading the client from the WebView provider's internals
      if (chromeClient == null)
         try {
            Field field1 = WebView.class.getDeclaredField("mProvider");
            field1.setAccessible(true);
            Object object1 = field1.get(webView);
            // Uses the provider's runtime class, so this step works only when that class declares
            // these exact field names. Otherwise NoSuchFieldException sends control to the scan.
            Field field2 = object1.getClass().getDeclaredField("mContentsClientAdapter");
            field2.setAccessible(true);
            Object object2 = field2.get(object1);
            Field field3 = object2.getClass().getDeclaredField("mWebChromeClient");
            field3.setAccessible(true);
            chromeClient = (WebChromeClient)field3.get(object2);
         } catch (Exception exception) {
            chromeClient = null;
         }
      // Last resort: scan the provider's fields for one holding a WebChromeClient
      if (chromeClient == null)
         try {
            Field field1 = WebView.class.getDeclaredField("mProvider");
            field1.setAccessible(true);
            Object object1 = field1.get(webView);
            // Only fields declared directly on the provider class are scanned, not inherited ones.
            for (Field field : object1.getClass().getDeclaredFields()) {
               field.setAccessible(true);
               Object object2 = field.get(object1);
               boolean bool = false;
               // Matches a field declared exactly as WebChromeClient, not a subclass. The first
               // match ends both loops, even when that field holds null.
               for (Field field3 : object2.getClass().getDeclaredFields()) {
                  if (field3.getType() == WebChromeClient.class) {
                     bool = true;
                     field3.setAccessible(true);
                     chromeClient = (WebChromeClient)field3.get(object2);
                     break;
                  }
               }
               if (bool)
                  break;
            }
         } catch (Exception exception) {
            chromeClient = null;
         }
      return chromeClient;
   }

   public static WebViewClient getWebViewClient(WebView webView) {
      WebViewClient webViewClient = null;

      try {
         // Same three-step lookup as getChromeClient, using the GET_WEB_VIEW_CLIENT flag and the
         // mWebViewClient field instead.
         if (WebViewFeature.isFeatureSupported("GET_WEB_VIEW_CLIENT"))
            webViewClient = WebViewCompat.getWebViewClient(webView);
      } catch (Exception exception) {
         webViewClient = null;
      }

      // Falls back to reading the client from the WebView provider's internals
      if (webViewClient == null)
         try {
            Field field1 = WebView.class.getDeclaredField("mProvider");
            field1.setAccessible(true);
            Object object1 = field1.get(webView);
            Field field2 = object1.getClass().getDeclaredField("mContentsClientAdapter");
            field2.setAccessible(true);
            Object object2 = field2.get(object1);
            Field field3 = object2.getClass().getDeclaredField("mWebViewClient");
            field3.setAccessible(true);
            webViewClient = (WebViewClient)field3.get(object2);
         } catch (Exception exception) {
            webViewClient = null;
         }
      // Last resort: scan the provider's fields for one holding a WebViewClient
      if (webViewClient == null)
         try {
            Field field1 = WebView.class.getDeclaredField("mProvider");
            field1.setAccessible(true);
            Object object1 = field1.get(webView);
            for (Field field : object1.getClass().getDeclaredFields()) {
               field.setAccessible(true);
               Object object2 = field.get(object1);
               boolean bool = false;
               for (Field field3 : object2.getClass().getDeclaredFields()) {
                  // Exact type match, so a field declared as a WebViewClient subclass is not
                  // picked.
                  if (field3.getType() == WebViewClient.class) {
                     bool = true;
                     field3.setAccessible(true);
                     webViewClient = (WebViewClient)field3.get(object2);
                     break;
                  }
               }
               if (bool)
                  break;
            }
         } catch (Exception exception) {
            webViewClient = null;
         }
      return webViewClient;
   }
}

/*
 * Supplies WebView cookies for a URL through the StringTransformer interface, from one lazily
 * created shared instance. It installs a java.net cookie handler before each lookup.
 */
package app.network;

import android.webkit.CookieManager;

import java.net.CookieHandler;

import kotlinx.coroutines.e0_2;

import app.text.StringTransformer;

public final class WebCookieStore implements StringTransformer {
    public static WebCookieStore instance ;
    public static WebCookieStore getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists yet.
        if (instance  == null) {
            synchronized (WebCookieStore.class) {
                if (instance  == null) {
                    instance  = new WebCookieStore();
                }
            }
        }
        return instance ;
    }

    @Override
    public final String transform(String url) {
        // Returns null when e0_2.y is false or the cookie lookup throws.
        ensureCookieHandler();
        String cookies = null;
        if (e0_2.y) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookies = cookieManager.getCookie(url);
            } catch (Exception ignored) {
            }
        }
        return cookies;
    }

    public final synchronized void ensureCookieHandler() {
        // Synchronized so that concurrent callers cannot each install a handler. An existing
        // default handler is never replaced.
        if (CookieHandler.getDefault()==null && e0_2.y) {
            java.net.CookieManager cookieManager = new java.net.CookieManager();
            CookieHandler.setDefault( cookieManager );
        }
    }

}

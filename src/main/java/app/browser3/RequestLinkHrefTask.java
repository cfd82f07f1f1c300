/*
 * Asks the WebView for the href at the last tapped point. The WebView fills the message's data
 * bundle with url, title and src, then sends it to the fragment's message handler, tagged with
 * what 10001 and arg1 99.
 */
package app.browser3;

import android.os.Message;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import java.util.HashMap;

public final class RequestLinkHrefTask implements Runnable
{
    public final MozacBrowserFragment fragment;

    public RequestLinkHrefTask(MozacBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        HashMap map = new HashMap();
        MozacBrowserFragment fragment = this.fragment;
        // The empty map rides along as the message object.
        Message message = fragment.messageHandler.obtainMessage(10001, 99, 0, map);
        fragment.engineView.getWebView().requestFocusNodeHref(message);
    }
}

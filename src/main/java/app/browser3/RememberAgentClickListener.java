/*
 * Handles a click in a dialog that has a remember checkbox. It queues a UrlLoadTask for the URL
 * with the WebView's current user agent and records the domain when the box is checked. It then
 * copies the box state into the static fullScreenActive flag.
 */
package app.browser3;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class RememberAgentClickListener implements DialogInterface.OnClickListener {
    public final MozacBrowserFragment fragment;
    public final String url;
    public final CheckBox checkBox;
    public final String domain;

    public RememberAgentClickListener(CheckBox checkBox, MozacBrowserFragment fragment, String currentUrl, String domain) {
        this.fragment = fragment;
        this.url = currentUrl;
        this.checkBox = checkBox;
        this.domain = domain;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CheckBox saveChoiceCB = this.checkBox;
        MozacBrowserFragment fragment = this.fragment;
        try {
            String userAgent = fragment.engineView.getWebView().getSettings().getUserAgentString();
            fragment.browserExecutor.execute(new UrlLoadTask(fragment, this.url, userAgent));
            if (saveChoiceCB.isChecked()) {
                fragment.getHostActivity().addDomain(this.domain, this.domain);
            }
            // Skipped when any earlier step throws, since the catch swallows the exception and
            // leaves the flag unchanged.
            MozacBrowserFragment.fullScreenActive = saveChoiceCB.isChecked();
        } catch (Exception e) {
        }
    }
}

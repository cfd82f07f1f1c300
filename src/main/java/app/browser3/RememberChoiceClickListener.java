/*
 * Handles a click in a dialog that has a remember checkbox. Only when the box is checked does it
 * record the URL and domain as blocked, refresh the tracking badge and add a download entry. The
 * box state is always copied to the static fullScreenActive flag, which RememberAgentClickListener
 * also sets.
 */
package app.browser3;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.thread.MainThread;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class RememberChoiceClickListener implements DialogInterface.OnClickListener {
    public final MozacBrowserFragment fragment;
    public final String url;
    public final CheckBox checkBox;
    public final String domain;

    public RememberChoiceClickListener(CheckBox checkBox, MozacBrowserFragment fragment, String url, String domain) {
        this.fragment = fragment;
        this.url = url;
        this.checkBox = checkBox;
        this.domain = domain;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CheckBox saveChoiceCB = this.checkBox;
        if (saveChoiceCB.isChecked()) {
            MozacBrowserFragment fragment = this.fragment;
            String url = this.url;
            if (url != null) {
                fragment.engineView.recordBlockedDomain(url, this.domain);
                MainThread.post2(new TrackingIndicatorUpdater(fragment));
            }
            // Reached whenever the box is checked, including when url is null, unlike the
            // recording step above.
            fragment.getHostActivity().addDownload(url, url, false);
        }
        MozacBrowserFragment.fullScreenActive = saveChoiceCB.isChecked();
    }
}

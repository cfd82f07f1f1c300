/*
 * Applies a multi-choice tab dialog when it is clicked. For each URL in tabUrls it adds a tab if
 * the matching flag in selected is true and removes the tab with that URL otherwise. The two
 * arrays are paired by index, so selected must be at least as long as tabUrls. Nothing happens
 * when the toolbar has no browser fragment.
 */
package app.browser.toolbar;

import android.content.DialogInterface;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacToolbar;

public final class TabSelectionListener implements DialogInterface.OnClickListener {

    public final String[] tabUrls;

    public final boolean[] selected;

    public final MozacToolbar toolbar;

    public TabSelectionListener(MozacToolbar toolbar, String[] tabUrls, boolean[] selected) {
        this.toolbar = toolbar;
        this.tabUrls = tabUrls;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int ids) {
        // Index into selected, advanced alongside the for-each over tabUrls.
        int i = 0;
        MozacBrowserFragment browserFragment = this.toolbar.browserFragment;
        if (browserFragment == null) {
            return;
        }
        for (String str : tabUrls) {
            if (selected[i]) {
                browserFragment.getHostActivity().addTab("", str, false);
            } else {
                browserFragment.getHostActivity().removeTab(str);
            }
            i++;
        }
    }
}

/*
 * Tab predicate whose rule depends on kind: kind 0 keeps tabs that are not private, and any other
 * kind keeps tabs whose private flag equals the toolbar's current private mode.
 */
package app.browser3;

import com.soltevo.android.tbmozac.main.MozacBrowserApplication;
import com.soltevo.android.tbmozac.view.MozacTabsToolbar;

import kotlin.jvm.functions.Function1;
import mozilla.components.browser.state.state.TabSessionState;

public final class PrivateTabFilter implements Function1 {
    public final int kind;

    public PrivateTabFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object tabState) {
        boolean z;
        switch (this.kind) {
            case 0:
                // Keeps only non-private tabs
                int mode = MozacBrowserApplication.DEFAULT_MODE;
                if (!((TabSessionState) tabState).getContent().getPrivate()) {
                    z = true;
                } else {
                    z = false;
                }
                return Boolean.valueOf(z);
            default:
                // Keeps tabs matching the toolbar's private mode
                if (((TabSessionState) tabState).getContent().getPrivate() == MozacTabsToolbar.privateMode) {
                    z = true;
                } else {
                    z = false;
                }
                return Boolean.valueOf(z);
        }
    }
}

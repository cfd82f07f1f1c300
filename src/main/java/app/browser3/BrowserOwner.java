package app.browser3;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

/** Works for a browser fragment: the popup checks (DialogTask kind 2, PopupBlockPrompt) reach the fragment through it. */
public interface BrowserOwner {
    /**
     * This is the fragment that the popup checks act on.
     */
    MozacBrowserFragment getFragment();
}

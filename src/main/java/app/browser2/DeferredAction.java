/*
 * Wraps one of five deferred UI actions as an Observable. The constructor stores a target object
 * and an integer selector, and invoke() switches on the selector, casts the target to the type
 * that case expects and runs it. Selectors 0 and 1 change views and return null. Selectors 2 and 3
 * return a Boolean about the current page. Any other value treats the target as an Observable and
 * calls it.
 */
package app.browser2;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltevo.android.tbmozac.features.MozacFindInPage;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.main.SaveFileToolbarAction;
import com.soltevo.android.tbmozac.view.MozacTabsToolbar;

import app.browser.DomainBlockActivity;
import app.browser3.BlockToolbarAction;
import app.browser3.TabsFragment;
import app.settings2.PreferenceStore;
import app.function.Observable;
import app.prefs.PreferenceReader;

import com.soltevo.android.tdmpro.R;

public final class DeferredAction implements Observable
{
    /**
     * Picks the branch in invoke(); the target must have the type that branch casts to, or a
     * ClassCastException is thrown.
     */
    public final int selector;

    public final Object target;

    public DeferredAction(Object target, int selector)
    {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final Object invoke()
    {
        switch(selector)
        {
            // Hides the find-in-page view.
            case 0:
                ((MozacFindInPage)target).findInPageView.asView().setVisibility(View.GONE);
                return null;
            case 1:
                // Replaces whatever is in fragment_layout with a new TabsFragment; the fragment
                // must be attached, because getActivity() is used without a null check.
                MozacBrowserFragment f = (MozacBrowserFragment)target;
                FragmentManager mgr = f.getActivity().getSupportFragmentManager();
                FragmentTransaction xact = mgr.beginTransaction();
                TabsFragment fragment = new TabsFragment();
                xact.replace(R.id.fragment_layout, fragment);
                xact.commit();

                return null;
            case 2:
                return hasCachedResource();
            case 3:
                return isCurrentUrlBlocked();
            default:
                return invokeWrapped();
        }
    }

    private Object hasCachedResource()
    {
        SaveFileToolbarAction saveFileToolbarAction = (SaveFileToolbarAction)target;
        MozacBrowserFragment f = saveFileToolbarAction.fragment;
        boolean isResponseCached = false;

        // With no current URL the result stays false, so a null URL never reaches the resource map
        // lookup.
        if(f.engineView.getCurrentUrl()!=null)
        {
            // True when the current URL is among the page's web resources.
            if(f.engineView.getOkyWebResources().fragments.containsKey(f.engineView.getCurrentUrl()) )
                isResponseCached = true;
        }

        boolean isFullScreen = MozacBrowserFragment.fullScreenActive;
        return isResponseCached;
    }

    private Object isCurrentUrlBlocked()
    {
        BlockToolbarAction action = ((BlockToolbarAction)target);
        boolean blockchange = false;

        // When blockManagerPref is off (it defaults to on), the answer is false and the URL is not
        // checked.
        if(((PreferenceReader)PreferenceStore.prefs).getBoolean("blockManagerPref", true))
        {
            if(DomainBlockActivity.findBlockedKey(action.fragment.engineView.getCurrentUrl()) != null)
                blockchange = true;
        }

        return blockchange;
    }

    /**
     * Runs the target's own invoke(), drops its result and returns null.
     */
    private Object invokeWrapped()
    {
        Observable f = (Observable)target;
        boolean isPrivacyModeEnabled = MozacTabsToolbar.privateMode;
        f.invoke();
        return null;
    }
}

/*
 * Fragment showing the tabs tray. onViewCreated wires a TabsFeature, built from shared AppServices
 * state, to the tray and the tabs toolbar, and onStart and onStop start and stop that feature. The
 * feature's close callback, the toolbar close action and back press all swap this fragment for a
 * new browser fragment.
 */
package app.browser3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.browser2.DeferredAction;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacTabsToolbar;
import com.soltevo.android.tdmpro.R;

import history.AppServices;

import mozilla.components.browser.state.store.BrowserStore;
import mozilla.components.browser.thumbnails.ThumbnailsUseCases;
import mozilla.components.concept.tabstray.TabsTray;
import mozilla.components.feature.tabs.TabsUseCases;
import mozilla.components.feature.tabs.tabstray.TabsFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;

public class TabsFragment extends Fragment implements UserInteractionHandler
{
    public static final int DEFAULT_TYPE;
    public TabsFeature tabsFeature = null;

    static
    {
        DEFAULT_TYPE = 0;
    }

    /**
     * Replaces the content container with a new MozacBrowserFragment and does nothing when
     * detached. commit() throws if the activity has already saved its state.
     */
    public final void replaceWithBrowser()
    {
        if(getActivity() == null)
        {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, new MozacBrowserFragment());
        transaction.commit();
    }

    /**
     * Back is always consumed by returning to the browser.
     */
    @Override
    public final boolean onBackPressed()
    {
        replaceWithBrowser();
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        return inflater.inflate(R.layout.tabs_fragment, group, false);
    }

    @Override
    public final boolean onHomePressed()
    {
        return false;
    }

    @Override
    public final void onStart()
    {
        // tabsFeature is assigned in onViewCreated, which the fragment lifecycle runs before
        // onStart.
        super.onStart();
        tabsFeature.start();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        tabsFeature.stop();
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        AppServices appServices = AppServices.instance;
        if(getActivity() == null)
        {
            return;
        }
        TabsTray tabsTray = (TabsTray) getActivity().findViewById(R.id.tabsTray);
        MozacTabsToolbar tabsToolbar = (MozacTabsToolbar) getActivity().findViewById(R.id.tabsPanel);
        BrowserStore store = appServices.getStore();
        TabsUseCases.SelectTabUseCase selectTab = appServices.getTabsUseCases().getSelectTab();
        TabsUseCases.RemoveTabUseCase removeTab = appServices.getTabsUseCases().getRemoveTab();
        // Thumbnail use cases are created once on the shared AppServices and reused by later tabs
        // fragments.
        if(appServices.thumbnailsUseCases == null)
        {
            appServices.thumbnailsUseCases = new ThumbnailsUseCases(appServices.getStore(), appServices.getThumbnailStorage());
        }
        // PrivateTabFilter(0) filters which tabs the tray lists, and callback variant 0 is the
        // feature's way to close the tray.
        TabsFeature tabsFeature = new TabsFeature(tabsTray, store, selectTab, removeTab, appServices.thumbnailsUseCases, new PrivateTabFilter(0), new TabsFragmentCallback(this, 0));
        this.tabsFeature = tabsFeature;
        TabsFragmentCallback callback = new TabsFragmentCallback(this, 1);
        // The toolbar shares the same feature and gets its close action wrapped in DeferredAction.
        tabsToolbar.tabsFeature = tabsFeature;
        DeferredAction deferredAction = new DeferredAction(callback, 4);
        tabsToolbar.closeAction = deferredAction;
        boolean z = MozacTabsToolbar.privateMode;
        // If the current mode has no tabs, the mode switches to the other one. Private mode with
        // zero private tabs becomes normal mode, and normal mode with zero normal tabs becomes
        // private.
        if(z && MozacTabsToolbar.countTabs(true) == 0)
        {
            MozacTabsToolbar.privateMode = false;
        }
        else if(!z && MozacTabsToolbar.countTabs(false) == 0)
        {
            MozacTabsToolbar.privateMode = true;
        }
        // The toolbar is refreshed after the mode is settled, so it lists that mode's tabs.
        tabsToolbar.refreshTabs();
    }
}

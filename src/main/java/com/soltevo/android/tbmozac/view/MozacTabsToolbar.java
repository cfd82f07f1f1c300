/*
 * Builds the tabs tray toolbar: a back navigation button that runs closeAction, and a menu to add
 * a tab, close all tabs of the current mode, or switch between normal and private tabs. The mode
 * lives in the static privateMode flag, shared by every instance, and each menu action reads
 * sessions and use cases from the AppServices singleton. Switching modes calls refreshTabs, which
 * re-filters the attached TabsFeature; the host assigns tabsFeature and closeAction after
 * construction.
 */
package com.soltevo.android.tbmozac.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.browser2.DeferredAction;
import app.browser.BaseBrowserActivity;
import app.browser3.PrivateTabFilter;

import com.soltevo.android.tdmpro.R;

import history.AppServices;

import java.util.List;

import mozilla.components.browser.session.Session;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.feature.tabs.TabsUseCases;
import mozilla.components.feature.tabs.tabstray.TabsFeature;

public class MozacTabsToolbar extends Toolbar {
    /**
     * Must be a BaseBrowserActivity, because menu titles and the home page are read through a cast
     * of it.
     */
    public final Context context;
	public TabsFeature tabsFeature;
	public DeferredAction closeAction = null;            // The function which gets called when user clicks the navigation button
    /**
     * Static, so a mode chosen in one toolbar carries over to every later toolbar and to the add
     * and close-all actions.
     */
    public static boolean privateMode = false;

	@SuppressLint("RestrictedApi")
	public MozacTabsToolbar(Context context, AttributeSet attr) {
		super(context, attr);
        this.context = context;

        setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        setNavigationOnClickListener(new OnClickListener() {	// Handle back button pressed
			@Override
			public void onClick(View v) {
				closeAction.invoke();
            }
        });

        // Starts from an empty menu, so only the four items added below appear.
        getMenu().clear();
        // Item 1002 adds a tab and 1003 closes every tab of the current mode; 1000 and 1001
        // switch between normal and private tabs.
        getMenu().add(Menu.NONE, 1002, Menu.NONE, getParentActivity().getString(R.string.addTab))
            .setIcon(R.drawable.mozac_ic_tab_new)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        getMenu().add(Menu.NONE, 1003, Menu.NONE, getParentActivity().getString(R.string.closeAllTabs))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        getMenu().add(Menu.NONE, 1000, Menu.NONE, getParentActivity().getString(R.string.normalTabs))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        getMenu().add(Menu.NONE, 1001, Menu.NONE, getParentActivity().getString(R.string.privateTabs))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        setOnMenuItemClickListener  (new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
                TabsUseCases tabsUseCases = AppServices.instance.getTabsUseCases();
                if (item.getItemId() == 1000) {
                    privateMode = false;
                    refreshTabs();
                }
                else if (item.getItemId() == 1001) {
                    privateMode = true;
                    refreshTabs();
                }
                else if (item.getItemId() == 1002) {
                    // A new tab opens on the activity's home page, in whichever mode is current.
                    if (privateMode) {
                        AppServices.instance.getTabsUseCases().getAddPrivateTab().invoke(homePageOf(MozacTabsToolbar.this), true, false, null, EngineSession.LoadUrlFlags.Companion.none(), null);
                    }
                    else {
                        // A new normal tab reuses the context id of the selected session, if one
                        // is selected.
                        Session selected = AppServices.instance.getSessionManager().getSelectedSession();
                        AppServices.instance.getTabsUseCases().getAddTab().invoke(homePageOf(MozacTabsToolbar.this), true, false, null, EngineSession.LoadUrlFlags.Companion.none(), selected != null ? selected.getContextId() : null, null);
                    }
                    if (MozacTabsToolbar.this.closeAction != null)    // Close the tabs window
                        MozacTabsToolbar.this.closeAction.invoke();
                }
                else if (item.getItemId() == 1003)
                        tabsUseCases.getRemoveAllTabsOfType().invoke(privateMode);
				// Every item, even an unknown id, is reported as handled.
				return true;
			}
		});
	}

    /**
     * Counts sessions whose private flag equals privateTabs: for sessions normal, private, normal,
     * countTabs(false) gives 2 and countTabs(true) gives 1.
     */
    public static int countTabs(boolean privateTabs) {
        int count = 0;
        List<Session> sessions = AppServices.instance.getSessionManager().getSessions();

        for(int index = 0; index < sessions.size(); ++index)
            if((privateTabs && sessions.get(index).getPrivate()) || (!privateTabs && !sessions.get(index).getPrivate()))      // on or off what we want
                ++count;                                                         // count private or normal

        return count;
    }

    public static String homePageOf(MozacTabsToolbar toolbar) {
        String url =  toolbar.getHomePage();
        return url;
    }

    private String getHomePage() {
        return getParentActivity().getHomeUrl();
    }

    /**
     * Throws ClassCastException when the toolbar is inflated with any other context, including
     * during the menu setup in the constructor.
     */
    private BaseBrowserActivity getParentActivity() {
        return (BaseBrowserActivity) context;
    }

    public final void refreshTabs() {
        // Skipped while no TabsFeature is attached; the background color is reset either way.
        if (tabsFeature != null)
            tabsFeature.filterTabs(new PrivateTabFilter(1));
        setBackgroundResource(R.color.my_app_toolbar_color);
	}
}

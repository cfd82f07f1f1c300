/*
 * Provides a tabs-tray toolbar that switches between private and normal tab lists and offers a
 * menu of tab actions. The static privateMode flag decides both which tabs the bound TabsFeature
 * shows and the background color, and updateTheme applies both. bind stores the feature and
 * callback, and it flips privateMode when the current mode has no tabs. Navigation and menu clicks
 * go to listener objects built with this toolbar. The static helpers give other code the stored
 * callback, a theme refresh and the home page.
 */
package com.soltevo.android.tbmozac.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import app.shared.core.browser.AppController;
import app.shared.core.browser.R;
import app.shared.core.browser.components.Components;
import app.shared.core.browser.config.BuildConfig;
import app.shared.core.browser.ui.TabsMenuItemListener;
import app.shared.core.browser.ui.TabsNavigationListener;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import mozilla.components.browser.session.Session;
import mozilla.components.browser.state.state.TabSessionState;
import mozilla.components.feature.tabs.tabstray.TabsFeature;

public class TabsToolbar extends androidx.appcompat.widget.Toolbar {

    /**
     * Stays null until bind runs, and until then updateTheme skips filtering and only sets the
     * background.
     */
    public TabsFeature tabsFeature = null;
    public Function0 tabsCallback = null;
    /**
     * Static, so every TabsToolbar instance reads and writes the same mode, and the mode outlives
     * any single toolbar.
     */
    public static boolean privateMode = false;

    public final void updateTheme() {
        if (tabsFeature!=null) {
            // Keeps only tabs whose private flag equals the current mode, so the tray never mixes
            // private and normal tabs.
            tabsFeature.filterTabs(new Function1<TabSessionState, Boolean>() {
                @Override
                public Boolean invoke(TabSessionState state) {
                    return state.getContent().getPrivate() == privateMode;
                }
            });
        }
        if (privateMode) {
            setBackgroundResource(R.color.photonPurple90);
        } else {
            setBackgroundResource(R.color.colorPrimary);
        }
    }

    /**
     * Counts sessions whose private flag equals isPrivate, and nonPrivate holds that count for
     * either argument. For example, with two private and three normal sessions, countTabs(true)
     * returns 2 and countTabs(false) returns 3.
     */
    public final int countTabs(boolean isPrivate) {
        List<Session> sessions = Components.instance.getSessionManager().getSessions();
        int nonPrivate = 0;
        for (int index = 0; index<sessions.size(); index++) {
            if ((isPrivate && sessions.get(index).getPrivate())||(!isPrivate && !sessions.get(index).getPrivate())) {
                ++nonPrivate;
            }
        }
        return nonPrivate;
    }

    @SuppressLint("RestrictedApi")
    public TabsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs, androidx.appcompat.R.attr.toolbarStyle);

        setNavigationOnClickListener(new TabsNavigationListener(this));

        // Removes any items already in the menu so that only the items added below appear.
        getMenu().clear();

        // The tab and private toggles are added only in builds that are not privacy focused. The
        // IDs 1000 to 1003 are what the click listener can tell the items apart by.
        if (!BuildConfig.PRIVACY_FOCUSED) {
            getMenu().add(0, 1000, 0, "Tabs").setIcon(R.drawable.mozac_ic_tab)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            getMenu().add(0, 1001, 0, "Private").setIcon(R.drawable.mozac_ic_private_browsing)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        getMenu().add(0, 1002, 0, AppController.instance.getLocalizedString(AppController.StringKey.AddNewTab)).setIcon(R.drawable.mozac_ic_tab_new)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        getMenu().add(0, 1003, 0, AppController.instance.getLocalizedString(AppController.StringKey.CloseAllTabs))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        setOnMenuItemClickListener(new TabsMenuItemListener(this));
    }

    public void bind(TabsFeature feature, Function0<R> callback) {
        tabsFeature = feature;
        // Wraps the callback so that tabsCallback runs it through invokeCallback, which ignores
        // its result.
        tabsCallback = () -> invokeCallback(callback);
        // if privateMode and no private sessions is present we need to show other
        // tabs
        if (privateMode && countTabs(true)==0) {
            privateMode = false;
        } else if (!privateMode && countTabs(false)==0){
            privateMode = true;
        }
        // Applies the mode, which may have just changed, to the tab filter and the background.
        updateTheme();
    }

    public static Function0 getTabsCallback(TabsToolbar toolbar) { return toolbar.tabsCallback; }

    public static void refreshTabs(TabsToolbar toolbar) {
        toolbar.updateTheme();
    }

    public static String fetchHomePage(TabsToolbar toolbar) {
        return toolbar.getHomePage();
    }

    private String getHomePage() {
        return AppController.instance.getHomePage();
    }

    /**
     * Runs the callback only for its side effects and always returns null.
     */
    public static Object invokeCallback(Function0 callback) {
        callback.invoke();
        return null;
    }
}

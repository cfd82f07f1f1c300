/*
 * Shows a find-in-page bar for the current tab and hides it again when the feature's close
 * callback runs. showBar makes the view visible and binds the feature to the custom tab or
 * selected tab from the store. The object also handles back presses, registering with
 * UserInteractionRegistry on its first start. A nested CoordinatorLayout behavior keeps the bar
 * placed above the browser toolbar as the toolbar moves.
 */
package com.soltevo.android.tbmozac.features;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import browser.core.app.engine.components.BrowserComponents;

import browser.core.app.engine.utils.UserInteractionRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mozilla.components.browser.state.selector.SelectorsKt;
import mozilla.components.browser.state.state.BrowserState;
import mozilla.components.browser.state.state.SessionState;
import mozilla.components.browser.toolbar.BrowserToolbar;
import mozilla.components.concept.engine.EngineView;
import mozilla.components.feature.findinpage.FindInPageFeature;
import mozilla.components.feature.findinpage.view.FindInPageBar;
import mozilla.components.feature.findinpage.view.FindInPageView;
import mozilla.components.support.base.feature.LifecycleAwareFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;

public class FindInPage implements LifecycleAwareFeature, UserInteractionHandler   {
    public FindInPageFeature feature;
    public FindInPageView findInPageView;
    private boolean registered;

    public FindInPage (FindInPageView fIPV, EngineView eView)  {
        this.findInPageView = fIPV;
        // The close callback only hides the view; binding again happens only through showBar.
        this.feature = new FindInPageFeature(BrowserComponents.instance.getStore(), fIPV, eView, () -> {
            this.findInPageView.asView().setVisibility(View.GONE);
            return null;
        });
    }

    public void showBar()   {
        BrowserState state = BrowserComponents.instance.getStore().getState();
        // With a null custom-tab id this looks up the selected tab, and the view is shown before
        // binding.
        SessionState selectedSession = SelectorsKt.findCustomTabOrSelectedTab(state, null);
        findInPageView.asView().setVisibility(View.VISIBLE);
        this.feature.bind(selectedSession);
    }

    @Override
    public boolean onBackPressed() {
        // Returns whatever the feature reports, letting the registry tell whether the back press
        // was consumed.
        return this.feature.onBackPressed();
    }

    @Override
    public boolean onHomePressed() {
        // Home presses are never consumed here.
        return false;
    }

    @Override
    public void start() {
        this.feature.start();
        // Registered only on the first start; stop does not unregister it, so later starts skip it.
        if (!registered) {
            UserInteractionRegistry.instance.register(this);
            registered = true;
        }
    }

    @Override
    public void stop() {
        this.feature.stop();
        // dismissCallback is static, so stopping any instance clears it for all of them.
        dismissCallback = null;
    }

    public static class FindInPageBarBehavior extends CoordinatorLayout.Behavior<FindInPageBar> {
        public FindInPageBarBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FindInPageBar child, View dependency) {
            // Only a BrowserToolbar counts as a dependency, so only toolbar changes reposition the
            // bar.
            if(dependency instanceof BrowserToolbar)
                return true;
            return false;


        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, FindInPageBar child, View dependency) {
            BrowserToolbar toolbar;
            if(dependency instanceof BrowserToolbar) {
                toolbar = (BrowserToolbar) dependency;
                // Places the bar one toolbar height above the toolbar's offset: height 56 and
                // translation 0 give -56, and a toolbar slid down by 20 gives -36.
                child.setTranslationY(toolbar.getTranslationY() + (-1 * toolbar.getHeight()));
                return true;
            }
            return false;
        }
    }

    /**
     * Shared across instances and reset to null in stop.
     */
    public static Function0<Unit> dismissCallback;
}

/*
 * Connects the find-in-page bar and the engine view to a FindInPageFeature built on the shared
 * browser store, and forwards lifecycle and back-press events to that feature. The nested
 * CoordinatorLayout behavior keeps the bar stacked directly above the browser toolbar, following
 * the toolbar as it slides in and out.
 */
package com.soltevo.android.tbmozac.features;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.browser2.DeferredAction;

import com.soltevo.android.tbmozac.view.MozacEngineView;

import history.AppServices;

import mozilla.components.browser.toolbar.BrowserToolbar;
import mozilla.components.concept.engine.EngineView;
import mozilla.components.feature.findinpage.FindInPageFeature;
import mozilla.components.feature.findinpage.view.FindInPageBar;
import mozilla.components.feature.findinpage.view.FindInPageView;
import mozilla.components.support.base.feature.LifecycleAwareFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;

public class MozacFindInPage implements LifecycleAwareFeature, UserInteractionHandler {

    final public FindInPageFeature feature;
    final public FindInPageView findInPageView;
    final public EngineView engineView;

    public MozacFindInPage(FindInPageBar findInPageBar, MozacEngineView mozacEngineView) {
        findInPageView = findInPageBar;
        engineView = mozacEngineView;
        // AppServices.instance must already exist here, since the store is read from it during
        // construction; the last argument is a DeferredAction bound to this wrapper.
        feature = new FindInPageFeature(AppServices.instance.getStore(), findInPageBar, mozacEngineView,
                new DeferredAction(this, 0));
    }

    @Override
    public boolean onBackPressed() {
        // Returns the feature's own answer, so the back press falls through to the host whenever
        // the feature does not consume it.
        return feature.onBackPressed();
    }

    @Override
    public boolean onHomePressed() {
        // Home presses are never consumed by this wrapper.
        return false;
    }

    @Override
    public void start() {
        feature.start();
    }

    @Override
    public void stop() {
        feature.stop();
    }

    public static class FindInPageBarBehavior extends CoordinatorLayout.Behavior<FindInPageBar> {
        public FindInPageBarBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        @Override
        public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout,  FindInPageBar child,  View dependency) {
            boolean handled = false;
            if (dependency instanceof BrowserToolbar) {
                BrowserToolbar toolbar = (BrowserToolbar)dependency;
                // Places the bar one toolbar height above the toolbar's current offset: a 56 px
                // toolbar at translation 0 puts the bar at -56, and when the toolbar slides down
                // by 56, the bar moves back to 0.
                child.setTranslationY((float) (toolbar.getTranslationY() + -1.0 * (double)toolbar.getHeight()));
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout,  FindInPageBar child,  View dependency) {
            // Declaring the toolbar a dependency is what makes CoordinatorLayout call
            // onDependentViewChanged each time the toolbar moves or resizes.
            return dependency instanceof BrowserToolbar?   true : super.layoutDependsOn(coordinatorLayout, child, dependency);
        }
    }
}

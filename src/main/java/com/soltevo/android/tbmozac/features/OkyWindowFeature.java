/*
 * Exposes the component library's WindowFeature as a LifecycleAwareFeature. The constructor
 * rejects a null store or null use cases before it builds the wrapped feature. start and stop pass
 * straight through to it.
 */
package com.soltevo.android.tbmozac.features;

import mozilla.components.browser.state.store.BrowserStore;
import mozilla.components.feature.tabs.TabsUseCases;
import mozilla.components.feature.tabs.WindowFeature;
import mozilla.components.support.base.feature.LifecycleAwareFeature;

import v2.ParamChecks;

public final class OkyWindowFeature implements LifecycleAwareFeature {
    public final WindowFeature windowFeature;

    public OkyWindowFeature(BrowserStore store, TabsUseCases tabsUseCases) {
        ParamChecks.checkNotNullParameter(store, "store");
        ParamChecks.checkNotNullParameter(tabsUseCases, "tabsUseCases");
        windowFeature = new WindowFeature(store, tabsUseCases);
    }

    /**
     * Any exception from start is swallowed, which leaves the feature unstarted while the caller
     * goes on; stop lets its exceptions propagate.
     */
    @Override
    public final void start() {
        try {
            this.windowFeature.start();
        } catch (Exception e) {
        }
    }

    @Override
    public final void stop() {
        windowFeature.stop();
    }
}

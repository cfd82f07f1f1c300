/*
 * Implements the lifecycle-aware feature contract, so a host can drive it through start and stop
 * like its other features.
 */
package com.soltevo.android.tbmozac.view;

import mozilla.components.support.base.feature.LifecycleAwareFeature;

public class MozacContextMenu implements LifecycleAwareFeature {
    @Override
    public void start() {
        throw null;
    }

    @Override
    public void stop() {
        throw null;
    }
}

package app.init2;

import android.content.Context;

import app.init.AppInitializer;
import receivers.NetworkReceiver;

/**
 * Runs app initialization from the inherited receiver callback.
 */
public final class DelayedInitializer extends NetworkReceiver {

    /**
     * Called by the base receiver on each network change; initialization may run more than once.
     */
    @Override
    public final void onNetworkChanged(final Context paramContext) {
        AppInitializer.init(paramContext);
    }
}

package app.init2;

import android.content.Context;

import app.init.AppInitializer;
import receivers.BatteryReceiver;

/**
 * Runs app initialization from the inherited receiver callback.
 */
public final class BasicInitializer extends BatteryReceiver {

    /**
     * Called by the base receiver on each power event, so initialization may run more than once.
     */
    @Override
    public final void onPowerEvent(final Context paramContext) {
        AppInitializer.init(paramContext);
    }
}

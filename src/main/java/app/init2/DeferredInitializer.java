package app.init2;

import android.content.Context;

import app.init.AppInitializer;
import receivers.ScreenReceiver;

/*
 * Runs app initialization from the inherited receiver callback.
 */
public final class DeferredInitializer extends ScreenReceiver {

    /**
     * Called by the base receiver when the screen turns on; may run repeatedly.
     */
    @Override
    public final void onScreenOn(final Context paramContext) {
        AppInitializer.init(paramContext);
    }
}

package com.soltevo.android.tdmpro;

import android.net.Uri;
import android.os.Bundle;

/**
 * The Class NormalNewActivity. A subclass of NewActivity that processes
 * incoming intents in silent mode.
 */
public class NormalNewActivity extends NewActivity {

    @Override
    /**
     * @see com.soltevo.android.tdmpro.NewActivity#processIntent(android.net.Uri, android.os.Bundle)
     */
    public final void processIntent(Uri data, Bundle extras) {
        // Set before calling super, which can only turn silent mode on from the "mode" extra,
        // never clear it.
        this.silentMode = true;
        super.processIntent(data, extras);
    }



}

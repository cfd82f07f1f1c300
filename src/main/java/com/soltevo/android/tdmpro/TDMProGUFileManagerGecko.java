/*
 * Reports to the base Gecko file manager that Gecko is available whenever the shared
 * GeckoState.unavailable flag is not set.
 */
package com.soltevo.android.tdmpro;

import app.common.core.activities.BaseGeckoFileManager;

public class TDMProGUFileManagerGecko extends BaseGeckoFileManager
{
    @Override
    public boolean isGeckoAvailable()
    {
        return !app.common.core.browser.gecko.GeckoState.unavailable;
    }
}

/*
 * Reacts to changes in the blocker list by updating shared state and, when a browser activity is
 * live, asking it to reload its blockers. The cast assumes BaseBrowserActivity.instance is a
 * TDMWebBrowserGecko, and any other type there would throw ClassCastException.
 */
package com.soltevo.android.tdmpro;

import app.common.core.browser.BaseBrowserActivity;
import app.common.core.tools.BaseBlockerActivity;
import app.common.core.tools.BlockerListener;

public class TDMBlockerActivity extends BaseBlockerActivity implements BlockerListener
{
    
    @Override
    public void onBlockerRemoved(String fileName)
    {
        // The file's entry is dropped from SharedState.blockerFiles before the browser
        // reconfigures, so the browser works from the updated map.
        if (app.common.core.data.store.SharedState.blockerFiles.containsKey(fileName))
        {
            app.common.core.data.store.SharedState.blockerFiles.remove(fileName);
        }
        if (BaseBrowserActivity.instance != null)
        {
            ((TDMWebBrowserGecko) BaseBrowserActivity.instance).configureBlockers();
        }
    }

    @Override
    public void onBlockersChanged()
    {
        if (BaseBrowserActivity.instance != null)
        {
            ((TDMWebBrowserGecko) BaseBrowserActivity.instance).configureBlockers();
        }
    }
}

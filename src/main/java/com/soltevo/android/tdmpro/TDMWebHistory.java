/*
 * Clears web history by running ClearHistoryTask on a new thread and also wiping the engine's
 * history storage through the current browser instance, which must be a TDMWebBrowserGecko.
 */
package com.soltevo.android.tdmpro;

import lib.common.app.browser.BaseBrowserActivity;
import lib.common.app.ui.ClearHistoryTask;
import lib.common.app.ui.WebHistoryActivity;

public class TDMWebHistory extends WebHistoryActivity {
    @Override
    public void clearHistory() {
        Thread thread = new Thread(new ClearHistoryTask(this));
        thread.start();
        ((TDMWebBrowserGecko)BaseBrowserActivity.currentInstance).clearHistorySearch();
    }
}

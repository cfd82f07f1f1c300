/*
 * On a memory trim, trims the shared cache cleaner if one is set, starts TrimMemoryTask on a new
 * thread and then passes the level to the superclass.
 */
package com.soltevo.android.tbmozac.ui;

import com.soltevo.android.td.application.TDApplication;
import f0.AppCacheHolder;
import g1.CacheCleaner;
import s.TrimMemoryTask;

public class BrowserApplication extends TDApplication {
    @Override
    public final void onTrimMemory(int level) {
        CacheCleaner cleaner = AppCacheHolder.cacheCleaner;
        // The cleaner is skipped when null, and a failing trim is swallowed, so the thread and the
        // super call still run.
        if(cleaner != null) {
            try {cleaner.trim();} catch (Exception e){}
        }
        Thread thread = new Thread(new TrimMemoryTask());
        thread.start();

        super.onTrimMemory(level);
    }
}

/*
 * Reads the screenOnPref preference, whose default comes from FeatureFlags, and when it is true
 * keeps the screen on while the activity's window is visible. The window flag is set inside a
 * runnable posted to the UI thread, so run itself can be called from another thread.
 */
package app.dialog;

import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import config.FeatureFlags;

public final class ScreenOnTask implements Runnable
{
    public final UrlGrabberActivity activity;
    public ScreenOnTask(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final void run()
    {
        UrlGrabberActivity _this=activity;
        if (PreferenceManager.getDefaultSharedPreferences(_this).getBoolean("screenOnPref",FeatureFlags.screenOnDefault))
            _this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
    }
}

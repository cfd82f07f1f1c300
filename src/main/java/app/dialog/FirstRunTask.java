/*
 * Marks the first run as finished by setting the firstTime default preference to false; it writes
 * only while the value is still true or absent, and apply commits asynchronously.
 */
package app.dialog;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class FirstRunTask implements Runnable
{
    public final UrlGrabberActivity activity;

    public FirstRunTask(UrlGrabberActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public final void run()
    {
        UrlGrabberActivity _this=activity;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_this);
        if (preferences.getBoolean("firstTime", true))
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstTime", false);//first run is over
            editor.apply();
        }
    }
}

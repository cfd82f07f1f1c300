/*
 * Dialog button listener that starts, from the stored activity, an explicit Intent for the class
 * in the registry.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.menu.BaseActivity;
import registry.ActivityRegistry;

/**
 * Starts whatever activity class ActivityRegistry.settingsMainActivity holds when clicked.
 */
public final class StartActivityClickListener
            implements DialogInterface.OnClickListener
{
    public final Activity activity;

    public StartActivityClickListener(BaseActivity activity)
    {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Read on each click rather than at construction, so the current registry value is used.
        Class target = ActivityRegistry.settingsMainActivity;

        this.activity.startActivity(new Intent(this.activity, target));
    }
}

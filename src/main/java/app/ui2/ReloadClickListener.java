/*
 * Dialog button listener that opens help for the stored activity through DownloadManager.openHelp.
 * It leaves the clicked dialog untouched.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

import app.menu.BaseActivity;
import app.util2.DownloadManager;

public final class ReloadClickListener
            implements DialogInterface.OnClickListener
{
    public final Activity activity;

    public ReloadClickListener(BaseActivity activity)
    {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        DownloadManager.openHelp(activity);
    }
}

/*
 * Dialog button listener that hands its stored activity to DownloadManager.closeActivity on any
 * click. The which value is never read, so every button closes the activity.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

import app.util2.DownloadManager;

public final class ActivityCloseListener implements DialogInterface.OnClickListener
    {

        private final Activity activity;

        public ActivityCloseListener(Activity activity1)
        {
            activity = activity1;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            DownloadManager.closeActivity(activity);
        }
    }

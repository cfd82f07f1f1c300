/*
 * Reacts to a dialog item click according to mode, casting activity to the activity class that
 * mode expects. In mode 0 the picked item becomes the shared static search type before a new
 * search starts. Mode 1 delegates to DownloadUi, and every other mode launches the registered
 * settings activity with the speed options preference resource.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.td.main.DownloadQueueActivity;
import app.download.ui.DownloadUi;
import app.registry.ActivityRegistry;

/**
 * Dialog click listener whose action depends on the mode.
 * mode 0 = picks one of three search modes and starts a new search in UrlGrabberActivity
 * mode 1 = opens the data usage settings through DownloadUi
 * other modes = opens the speed optimization settings from DownloadQueueActivity
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final int mode;

    public DialogClickHandler(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        switch (mode) {
            case 0: {
                UrlGrabberActivity a = (UrlGrabberActivity) activity;
                // Items 0, 1 and 2 map to search types 1, 2 and 3; any other item changes nothing
                // and starts no search, but the dialog still closes.
                switch(item) {
                    case 0:
                        UrlGrabberActivity.searchType = 1;
                        a.startNewSearch();
                        break;
                    case 1:
                        UrlGrabberActivity.searchType = 2;
                        a.startNewSearch();
                        break;
                    case 2:
                        UrlGrabberActivity.searchType = 3;
                        a.startNewSearch();
                        break;
                }
                dialog.dismiss();
                break;
            }
            case 1:
                DownloadUi.openDataUsageSettings(activity);
                break;
            default: {
                DownloadQueueActivity a = (DownloadQueueActivity) activity;
                Bundle b = new Bundle();
                b.putInt("xml_res", R.xml.settings_speedopt);
                // The extras travel in a Bundle: the preference resource id under xml_res, and
                // showNet set to true.
                b.putBoolean("showNet", true);
                Intent ii = new Intent(a, ActivityRegistry.settingsActivity);
                ii.putExtras(b);
                a.startActivity(ii);
                break;
            }
        }
    }
}

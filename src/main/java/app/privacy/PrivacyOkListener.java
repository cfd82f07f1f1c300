package app.privacy;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import app.prefs.FirstRunChecker;
import app.util2.DownloadManager;

/**
 * OK of the privacy notice: remembers that the notice under this key was accepted, then hands
 * on to the screen's first-run step (message 12).
 */
public final class PrivacyOkListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final String key;
    public final Handler handler;

    public PrivacyOkListener(Activity activity, String key, Handler handler) {
        this.activity = activity;
        this.key = key;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marked before the next step runs, so that step already sees the notice as accepted.
        FirstRunChecker.markShown(activity, key);
        dialog.dismiss();
        // Without a handler the acceptance is only remembered.
        if (handler != null) {
            DownloadManager.sendMessage(12, handler);
        }
    }
}

package app.privacy;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel of the privacy notice: closes it without marking it accepted, so it shows again.
 */
public final class PrivacyCancelListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final String key;

    public PrivacyCancelListener(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // markShown is not called, so isFirstTime stays true for the key.
        dialog.dismiss();
    }
}

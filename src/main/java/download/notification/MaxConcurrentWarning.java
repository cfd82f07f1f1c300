package download.notification;

import android.content.ContextWrapper;

import com.soltevo.android.tdmpro.R;

import app.notification.NotificationHelper;
import toast.ToastHelper;

/**
 * Holds a process-wide flag so the max-concurrent toast is not repeated on every rejected start.
 */
public final class MaxConcurrentWarning extends NotificationHelper {

    /** Tracks whether the max-concurrent warning toast has been shown. */
    public static boolean warningShown = false;

    /**
     * Shows a toast saying that the maximum number of concurrent downloads was exceeded and the user
     * should wait or change the settings. Once shown, it is shown again only when {@code showControls} is true.
     * @param parentActivity context used to show the toast and load its text
     * @param showControls whether to show the toast even if it was already shown
     */
    public static void showMaxConcurrentWarning(ContextWrapper parentActivity, boolean showControls) {
        boolean isAlreadyRequeued = warningShown;

        if (isAlreadyRequeued) {
            if (!showControls) {
                return;
            }
        }
        // Set before the toast, so later calls without showControls stay silent.
        warningShown = true;

        ToastHelper.makeToast(
                parentActivity,
                48,
                1,
                parentActivity.getString(R.string.maxConcurrentDownloadsExceededWaitOrChangeSettings)
        );
    }

}

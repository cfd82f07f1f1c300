package toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.thread.MainThread;

/**
 * Shows toasts from any thread by posting a ToastTask to the main thread; the three shortcuts fix
 * gravity and duration, for example showTopLong places a long toast at the top, centred
 * horizontally.
 */
public final class ToastHelper {

    public static void makeToast(Context context, int gravity, int duration, String message) {
        // ToastTask takes duration before gravity, the reverse of this method's order.
        MainThread.post(new ToastTask(context, duration, gravity, message));
    }

    // Show TopLong Toast
    public static void showTopLong(Context context, String message) {
        makeToast(context, Gravity.TOP|Gravity.CENTER_HORIZONTAL, Toast.LENGTH_LONG, message);
    }

    // Show CenterLong Toast
    public static void showCenterLong(Context context, String message) {
        makeToast(context, Gravity.CENTER, Toast.LENGTH_LONG, message);
    }

    // Show CenterShort Toast
    public static void showCenterShort(Context context, String message) {
        makeToast(context, Gravity.CENTER, Toast.LENGTH_SHORT, message);
    }
}

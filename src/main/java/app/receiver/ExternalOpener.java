package app.receiver;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A long press on an editable field of a page: the field keeps its own text handling and the soft
 * keyboard is brought up for it.
 */
public final class ExternalOpener {

    private ExternalOpener() {
    }

    /** Shows the soft keyboard for the view that has the focus; must run on the UI thread. */
    public static void open(Activity activity) {
        View focused = activity.getCurrentFocus();
        // Without a focused view nothing is shown.
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
            // decline to show the keyboard.
            manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The same from any thread: the work is posted to the activity's UI thread. */
    public static void openExternal(final Activity activity) {
        // Runs at once when already on the UI thread, otherwise it is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                open(activity);
            }
        });
    }
}

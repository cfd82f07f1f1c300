package app.dialog;

import android.content.DialogInterface;

/**
 * Click listener that does nothing; used for the positive button of the
 * preview options dialog.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Intentionally empty
    }
}

package app.dialog2;

import android.content.DialogInterface;

/**
 * A DialogInterface.OnClickListener that does nothing on click.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Buttons close the dialog on their own; this listener adds nothing.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No-op
    }
}

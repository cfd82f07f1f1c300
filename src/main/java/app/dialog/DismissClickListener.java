/*
 * Closes the dialog captured at construction, not the one passed to onClick, so a button on one
 * dialog can close another.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Dismisses the given dialog on click.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int item) {
        dialog.dismiss();
    }
}

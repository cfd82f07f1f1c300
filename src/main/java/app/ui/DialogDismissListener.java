/*
 * Button listener that dismisses the AlertDialog given at construction rather than the
 * DialogInterface passed in, ignoring which button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        dialog.dismiss();
    }
}

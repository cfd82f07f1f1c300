/*
 * Dismisses the held AlertDialog on a click, whichever button was pressed. The clicked dialog
 * argument is unused, and a null held dialog is skipped.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public final AlertDialog dialog;
    public DismissDialogClickListener(AlertDialog dialog) { this.dialog = dialog; }
    @Override public final void onClick(DialogInterface dialogInterface, int which) { if(dialog != null) dialog.dismiss();
        }
}

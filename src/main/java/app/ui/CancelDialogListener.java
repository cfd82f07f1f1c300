/*
 * Dismisses the held AlertDialog when a dialog is cancelled. The dialog passed to onCancel is
 * ignored, and a null held dialog is skipped.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class CancelDialogListener implements DialogInterface.OnCancelListener {
    public final AlertDialog dialog;
    public CancelDialogListener(AlertDialog dialog) { this.dialog = dialog; }
    @Override public final void onCancel(DialogInterface dialog_) { if(dialog != null) dialog.dismiss();
        }
}

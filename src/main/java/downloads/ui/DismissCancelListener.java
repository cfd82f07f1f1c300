/*
 * Cancel handler that dismisses the held dialog when a dialog is cancelled, for example by the
 * back key. It does nothing when built with null.
 */
package downloads.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DismissCancelListener implements DialogInterface.OnCancelListener{
    public final AlertDialog dialog;

    public DismissCancelListener(AlertDialog dl){
        dialog = dl;
    }

    @Override
    public void onCancel(DialogInterface di) {
        if(dialog!=null)
            dialog.dismiss();
    }}

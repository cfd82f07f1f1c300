/*
 * Cancel listener that dismisses the AlertDialog given at construction rather than the one that
 * was cancelled. When that stored dialog is null it does nothing.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DismissCancelListener
             implements DialogInterface.OnCancelListener
{
    public final AlertDialog dialog;

    public DismissCancelListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }


    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (this.dialog != null)
            this.dialog.dismiss();
    }
}

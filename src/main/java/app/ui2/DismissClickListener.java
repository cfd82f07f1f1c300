package app.ui2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Closes the dialog it was built with, not the one passed to onClick; built without one, it
 * closes the clicked dialog.
 */
public final class DismissClickListener
             implements DialogInterface.OnClickListener
{
    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public DismissClickListener()
    {
        this.dialog = null;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.dialog != null)
            this.dialog.dismiss();
        else
            dialog.dismiss();
    }
}

/*
 * Button click handler that dismisses the held AlertDialog, whichever button it is attached to. It
 * does nothing when it was built with null.
 */
package downloads.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DismissClickListener implements DialogInterface.OnClickListener{
    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dl){
        dialog = dl;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(dialog!=null)
            dialog.dismiss();
    }
}

/*
 * Button listener that dismisses the dialog it was built with, whatever button index it receives.
 * The stored action only decides whether a null check guards the dismiss. Actions 1, 2, 4 and any
 * other value skip a null dialog, while 0 and 3 call dismiss directly and so need a non-null
 * dialog.
 */
package app.browser;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

    public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
        public final int action;
        public final AlertDialog dialog;

        /**
         * Note the argument order: the dialog comes first and the action second.
         */
        public DialogDismissClickListener(AlertDialog alertDialog, int i) {
            this.action = i;
            this.dialog = alertDialog;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(DialogInterface dialogInterface, int i) {
            int i2 = this.action;
            AlertDialog alertDialog = this.dialog;
            // The button index i is never read; only the stored action selects the branch.
            switch (i2) {
                case 0:
                    alertDialog.dismiss();
                    return;
                case 1:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        return;
                    }
                    return;
                case 2:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        return;
                    }
                    return;
                case 3:
                    alertDialog.dismiss();
                    return;
                case 4:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        return;
                    }
                    return;
                default:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        return;
                    }
                    return;
            }
        }
    }

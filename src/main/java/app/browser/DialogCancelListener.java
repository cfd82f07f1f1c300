/*
 * Responds to a dialog's cancellation by mode: modes 0 to 4 dismiss the stored dialog, while any
 * other mode treats it as a download prompt, dismisses the cancelled dialog and exits the app
 * through the prompt's activity.
 */
package app.browser;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import app.ui.DownloadPromptActivity;
import com.soltevo.android.td.main.HistoryActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Dialog dialog;

    public DialogCancelListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // For modes 0 to 4 the stored dialog must be an AlertDialog, or null except in mode 2;
        // another type makes the cast throw ClassCastException.
        int mode = this.mode;
        Dialog targetDialog = this.dialog;
        switch (mode) {
            case 0:
                AppCompatDialog callback = (AlertDialog) targetDialog;
                if (callback != null) {
                    callback.dismiss();
                }
                break;
            case 1:
                AppCompatDialog lambda = (AlertDialog) targetDialog;
                if (lambda != null) {
                    lambda.dismiss();
                }
                break;
            case 2:
                ((AlertDialog) targetDialog).dismiss();
                break;
            case 3:
                AppCompatDialog dialogComplete = (AlertDialog) targetDialog;
                boolean refresh = HistoryActivity.needsRefresh;
                if (dialogComplete != null) {
                    dialogComplete.dismiss();
                }
                break;
            case 4:
                AppCompatDialog fileDialog = (AlertDialog) targetDialog;
                if (fileDialog != null) {
                    fileDialog.dismiss();
                }
                break;
            default:
                // In this branch the stored dialog must be a PromptDialog, whose promptActivity is
                // told to exit after the dialog passed to onCancel is dismissed.
                DownloadPromptActivity.PromptDialog promptDialog = (DownloadPromptActivity.PromptDialog) targetDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                promptDialog.promptActivity.exitApp();
                break;
        }
    }
} // class

/*
 * When the dialog is cancelled, removes all child views from the fragment's altWebView, then
 * dismisses the dialog this listener was built with.
 */
package app.browser3;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MozacBrowserFragment fragment;
    public final AlertDialog dialog;

    public DialogCancelListener(MozacBrowserFragment fragment, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.dialog = alertDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.fragment.altWebView.removeAllViews();
        AlertDialog alertDialog = this.dialog;
        // The stored dialog may be null; then only the views are removed.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}

/*
 * Builds and shows a dialog with one text field prefilled with the download's current request URL.
 * OK passes the field and the download to DialogActionListener, and Cancel dismisses the dialog. A
 * back-press cancel also dismisses it through the nested listener. Touches outside the dialog are
 * ignored, so only these three paths close it.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.browser.DialogDismissClickListener;
import app.dialog.DialogActionListener;
import app.dialog2.DialogHelper;
import app.download.DownloadTask2;
import app.menu.BaseActivity;

// Shows a dialog to edit the download URL
public final class EditUrlDialogTask implements Runnable
{
    private final Activity activity;
    private final DownloadTask2 download;

    public EditUrlDialogTask(BaseActivity baseActivity, DownloadTask2 downloadReport)
    {
        activity = baseActivity;
        download = downloadReport;
    }

    @Override
    public final void run()
    {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
        alertDialog.setIcon(R.drawable.ic_menu_link);

        EditText editText = new EditText(activity);
        // Text without suggestions, so the keyboard offers none while a URL is edited.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        RelativeLayout root1 = new RelativeLayout(activity);
        root1.setId(1005);

        LinearLayout root2 = new LinearLayout(activity);
        // -1 for both sizes is MATCH_PARENT, so the field fills the padded LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);

        // Padding of 48 pixels on every side keeps the field away from the dialog edges.
        root2.setPadding(48, 48, 48, 48);
        root2.addView(editText, layoutParams);

        alertDialog.setView(root2);
        alertDialog.setTitle(activity.getString(R.string.updateURL));

        DownloadTask2 report = download;
        // The field starts from request.url, so the user edits the existing address instead of
        // typing it anew.
        editText.setText(report.request.url);
        editText.setEnabled(true);
        editText.setVisibility(View.VISIBLE);

        // Positive button applies the edited URL
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogActionListener(editText, report, 3));

        // Neutral button dismisses
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.cancel), new DialogDismissClickListener(alertDialog, 4));

        // A back-press cancel goes through EditUrlCancelListener, which dismisses the same dialog
        // that was created here.
        alertDialog.setOnCancelListener(new EditUrlCancelListener(alertDialog));

        // The size is applied before show, so the dialog opens at its final dimensions.
        DialogHelper.applyDialogSize(activity, alertDialog);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    // Closes the dialog when it is cancelled
    private static final class EditUrlCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Keeps the dialog to dismiss. The onCancel argument is not used.
         */
        private final AlertDialog dialog;
        public EditUrlCancelListener(AlertDialog dialog) { this.dialog = dialog; }
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            // The null check lets a listener built with no dialog do nothing.
            if (dialog != null) dialog.dismiss();
        }
    }
}

/*
 * Builds and shows the "New Folder" prompt for a FileBrowserActivity when run; the options menu
 * posts it to the main thread. The text field starts as "New Folder". OK hands the field to
 * CreateFolderListener, while the neutral button and cancelling only dismiss the dialog.
 */
package downloads.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

public final class NewFolderDialog implements Runnable
{
    public final FileBrowserActivity activity;

    public NewFolderDialog(final FileBrowserActivity ctx)
    {
        activity = ctx;
    }

    @Override
    public void run()
    {
        final FileBrowserActivity ctx = activity;

        final AlertDialog alertDialogBuilder = new MaterialAlertDialogBuilder(ctx.hostActivity).create();
        alertDialogBuilder.setTitle("New Folder");

        final EditText et = new EditText(ctx.hostActivity);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        alertDialogBuilder.setView(et);

        String prefix = "New Folder";

        et.setText(prefix);
        et.setEnabled(true);
        et.setVisibility(View.VISIBLE);
        et.setSingleLine();

        alertDialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, ctx.hostActivity.getString(R.string.ok), new CreateFolderListener(ctx, et));
        // The cancel action sits in the neutral button slot and only dismisses the dialog.
        alertDialogBuilder.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.hostActivity.getString(R.string.cancel), new DismissClickListener(alertDialogBuilder));

        alertDialogBuilder.setOnCancelListener(new DismissCancelListener(alertDialogBuilder));

        // Touches outside the dialog do not cancel it; the back key still does, and that reaches
        // DismissCancelListener.
        alertDialogBuilder.setCanceledOnTouchOutside(false);

        // Showing is skipped for a finishing activity, so a task that runs late shows nothing.
        if (!ctx.hostActivity.isFinishing()) {
            alertDialogBuilder.show();
        }
    }
}

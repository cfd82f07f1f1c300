/*
 * Builds and shows an action dialog: the given message, a right-aligned "remember choice for
 * session" label with a checkbox, and two buttons. The yes button copies the checkbox state into
 * StorageAccess.enabled. It then queues a file action on the activity's executor. The cancel
 * button and a cancel both dismiss the dialog.
 */
package app.ui2;

import app.fileops.FileActions;
import app.dialog2.DialogHelper;
import app.menu.BaseActivity;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import storageaccess.StorageAccess;

public final class RememberChoiceDialogRunnable
             implements Runnable
{
    public final BaseActivity context;
    public final String message;
    /**
     * Picks which FileActions call the yes button makes. It is independent of the checkbox, which
     * only sets StorageAccess.enabled.
     */
    public final boolean rememberChoice;
    /**
     * Passed unchanged to whichever FileActions call runs.
     */
    public final String key;

    public RememberChoiceDialogRunnable(BaseActivity context, String message, boolean rememberChoice, String key)
    {
        this.context = context;
        this.message = message;
        this.rememberChoice = rememberChoice;
        this.key = key;
    }

    @Override
    public final void run()
    {
        BaseActivity ctx = this.context;
        AlertDialog dialog = new MaterialAlertDialogBuilder(ctx).create();

        dialog.setTitle(R.string.action);
        dialog.setMessage(this.message);
            
        CheckBox checkBox = new CheckBox(ctx);
        checkBox.setPadding(10, 0, 10, 0);
            
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = new LinearLayout(ctx);
        // Gravity.RIGHT pushes the label-and-checkbox row to the right edge of the vertical
        // layout.
        row.setGravity(Gravity.RIGHT);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(ctx);
        textView.setText(R.string.RememberChoiceForSession);
        textView.setPadding(20, 20, 20, 20);
        textView.setEnabled(true);
        textView.setVisibility(View.VISIBLE);

        // The label is added before the checkbox, so in the horizontal row it sits to the
        // checkbox's left.
        row.addView(textView);
        row.addView(checkBox);
            
        layout.addView(row);
            
        dialog.setView(layout);
        // The yes action sits in the NEGATIVE slot and cancel in the POSITIVE slot. The slot
        // decides where each button is placed, and the string only decides its text.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // The flag is assigned before the file action is queued on the executor.
                if (checkBox.isChecked()) StorageAccess.enabled = true;
                else StorageAccess.enabled = false;

                // The file action runs on the activity's executor rather than on the click thread.
                context.executor.execute(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // True opens the file chooser for key, and false opens key directly.
                        if (rememberChoice) FileActions.openFileChooser(context, key);
                        else FileActions.openFile(context, key);
                    }
                });
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.cancel), new DismissClickListener(dialog));
        dialog.setOnCancelListener(new DismissCancelListener(dialog));
        // Sizing is applied before show(), while the dialog is still unshown.
        DialogHelper.applyDialogSize(ctx, dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}

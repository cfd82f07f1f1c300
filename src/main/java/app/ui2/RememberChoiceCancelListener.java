/*
 * Cancel listener for a remember-choice prompt. If the checkbox is ticked when the dialog is
 * cancelled, it queues MaintenanceTask(6) on the owner's executor. It then dismisses the dialog it
 * was built with.
 */
package app.ui2;

import app.menu.BaseActivity;
import app.video.MaintenanceTask;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

public final class RememberChoiceCancelListener
            implements DialogInterface.OnCancelListener
{
    public final CheckBox checkBox;
    public final BaseActivity owner;
    public final AlertDialog dialog;

    public RememberChoiceCancelListener(CheckBox checkBox, BaseActivity owner, AlertDialog dialog)
    {
        this.checkBox = checkBox;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (checkBox.isChecked())
            owner.executor.execute(new MaintenanceTask(6));

        // The stored dialog is dismissed, not the cancelled one, and a null stored dialog skips
        // this step.
        if (this.dialog != null)
            this.dialog.dismiss();
    }
}

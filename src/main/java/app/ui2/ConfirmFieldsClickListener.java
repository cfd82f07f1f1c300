package app.ui2;

import app.download.DownloadTask2;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.util2.DownloadManager;

import download.DownloadCommands;

import java.util.Objects;

/**
 * Stops the download service and cancels the dialog when clicked.
 */
public final class ConfirmFieldsClickListener
            implements View.OnClickListener
{
    public final EditText firstField;
    public final EditText secondField;
    public final Dialog dialog;

    /**
     * The download argument is accepted but not stored.
     */
    public ConfirmFieldsClickListener(DownloadTask2 download, EditText firstField, EditText secondField, Dialog dialog)
    {
        this.firstField = firstField;
        this.secondField = secondField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        DownloadCommands commands = DownloadManager.getInstance();

        // The field texts are converted but the results are not used: the engine has no place
        // for credentials yet, so OK only closes the dialog (it no longer stops the service).
        Objects.toString(firstField.getText());
        Objects.toString(secondField.getText());
        // Cancel rather than dismiss, so any cancel listener on the dialog also runs.
        dialog.cancel();
    }
}

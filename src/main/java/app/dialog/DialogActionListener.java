/*
 * Handles a dialog click by casting the shared target and payload fields to whatever types the
 * mode expects. Each creator must pair the mode with matching objects, or the casts in onClick
 * throw ClassCastException. Most branches hand the work on: mode 0 chains into a second dialog
 * driven by SortChoiceListener, modes 1 and 2 queue tasks on the activity's executor, and mode 3
 * passes the typed address to DownloadManager.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;
import app.ui.DownloadPromptActivity;
import app.browser.BaseListActivity;
import app.browser.RefreshRunnable;
import app.menu2.MenuCommand;
import app.menu.BaseActivity;
import app.video.MaintenanceTask;
import app.tasks.SwitchTask;
import app.download.DownloadTask2;
import app.util2.DownloadManager;
import app.registry.ActivityRegistry;
import app.dialog2.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog click listener whose action depends on the mode.
 * mode 0 = asks for ascending or descending order in UrlGrabberActivity
 * mode 1 = refreshes BaseListActivity when the command is CLEARALL
 * mode 2 = opens the background settings from BaseActivity
 * mode 3 = stores the entered name for a download task
 * other modes = closes the dialogs of DownloadPromptActivity
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Receiver of the action, a view or activity whose concrete class depends on mode.
     */
    public final KeyEvent.Callback target;
    /**
     * Extra data for the action; its concrete type also depends on mode.
     */
    public final Object payload;
    public final int mode;

    public DialogActionListener(KeyEvent.Callback target, Object payload, int mode) {
        this.target = target;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                UrlGrabberActivity a = (UrlGrabberActivity) target;
                ArrayList<HashMap<String, String>> propertyData = (ArrayList<HashMap<String, String>>) payload;
                // With nothing to sort, a message task is posted to the UI handler and this dialog
                // closes without opening the order dialog.
                if(a.resultAdapter == null || a.results == null || a.results.size()==0) {
                    a.uiHandler.post(new SwitchTask(a, a.getResources().getString(R.string.noFilesFound), 3));
                    dialog.cancel();
                    return;
                }
                ArrayList<CharSequence> sortingChoices = new ArrayList<>();
                sortingChoices.add(a.getResources().getString(R.string.ascending));
                sortingChoices.add(a.getResources().getString(R.string.descending));
                // Index 0 is ascending and 1 is descending; SortChoiceListener depends on this
                // order because it treats item 0 as ascending.
                final CharSequence[] items = sortingChoices.toArray(new CharSequence[0]);
                MaterialAlertDialogBuilder orderDialog = new MaterialAlertDialogBuilder(a);
                orderDialog.setTitle(a.getResources().getString(R.string.order));
                // The index clicked in this first dialog is passed on as the sort field position,
                // and the static selectedPosition preselects the order chosen last time.
                orderDialog.setSingleChoiceItems(items, UrlGrabberActivity.selectedPosition, new SortChoiceListener(a, which, propertyData));
                AlertDialog newOrderDialog = orderDialog.create();
                DialogHelper.applyDialogSize(a.hostActivity, newOrderDialog);
                newOrderDialog.show();
                // Cancelled only after the order dialog is shown, so the order dialog is left as
                // the only one open.
                dialog.cancel();
                break;
            }
            case 1: {
                BaseListActivity a = (BaseListActivity) target;
                MenuCommand command = (MenuCommand) payload;
                // Any other command closes the dialog without a refresh.
                if (command == MenuCommand.CLEARALL) {
                    a.executor.execute(new RefreshRunnable(a));
                }
                break;
            }
            case 2: {
                BaseActivity a = (BaseActivity) target;
                CheckBox enableHeadlessDownloads = (CheckBox) payload;
                Bundle b = new Bundle();
                b.putInt("xml_res", R.xml.settings_background);
                Intent ii = new Intent(a, ActivityRegistry.settingsActivity);
                ii.putExtras(b);
                a.startActivity(ii);
                // Settings open whether or not the box is ticked; the checkbox only decides
                // whether a maintenance task is also queued.
                if (enableHeadlessDownloads.isChecked()) {
                    a.executor.execute(new MaintenanceTask(5));
                }
                break;
            }
            case 3: {
                EditText edittext = (EditText) target;
                DownloadTask2 task = (DownloadTask2) payload;
                // Concatenating with an empty string turns the Editable into a String.
                String url = "" + edittext.getText();
                // The edit-URL dialog's OK sets the download's address (it used to rename the file).
                DownloadManager.getInstance().updateUrl(task, url);
                break;
            }
            default: {
                DownloadPromptActivity a = (DownloadPromptActivity) target;
                AlertDialog dialog1 = (AlertDialog) payload;
                dialog1.dismiss();
                // On the first click the inputs are validated and the outer dialog closes only if
                // they pass; on later clicks only the payload dialog is dismissed.
                if (!a.pendingStart) {
                    boolean success = a.validateInputs();
                    if (success && dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    dialog1.dismiss();
                }
                // Set after both branches, so every click after the first skips validation.
                a.pendingStart = true;
                break;
            }
        }
    }
}

/*
 * One dialog button listener whose behaviour depends on kind, which each constructor fixes. Kind 0
 * serves a checkbox prompt, kind 1 a text field paired with a consumer, and kind 2 the
 * download-queue menu commands. The fields are typed loosely so every kind can share them, and
 * onClick casts them back. Each constructor's assignments must therefore match the casts in its
 * case. Background work is queued on an activity's executor, while list updates are posted through
 * MainThread.post2.
 */
package app.ui2;

import app.download.DownloadTask2;
import app.menu.BaseActivity;
import app.menu2.MenuCommand;
import app.thread.MainThread;
import app.ui.DownloadStateRunnable;
import app.ui.PreferenceUpdateTask;
import app.ui.QueueRunnable;
import app.ui.RemoveItemsRunnable;
import app.ui.ResetDownloadsRunnable;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util2.DownloadManager;

import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.td.main.HistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

public final class DialogClickHandler
            implements DialogInterface.OnClickListener
{
    /**
     * Selects the branch in onClick: 0 is the checkbox with dialog and 1 is the field with
     * consumer. Any other value falls into the queue-command branch.
     */
    public final int kind;
    /**
     * Typed as TextView so it can hold either the CheckBox (kinds 0 and 2) or the EditText (kind
     * 1).
     */
    public final TextView checkBox;
    /**
     * Holds the BaseActivity for kinds 0 and 1, and the CommandRunnable for kind 2.
     */
    public final Object source;
    /**
     * Holds the AlertDialog for kind 0, the Consumer for kind 1 and the MenuCommand for kind 2.
     */
    public final Object argument;

    public DialogClickHandler(CheckBox checkBox, BaseActivity activity, AlertDialog dialog)
    {
        this.kind = 0;
        this.checkBox = checkBox;
        this.source = activity;
        this.argument = dialog;
    }

    /**
     * The holder gives access to the DownloadQueueActivity through outer. The checkbox is read
     * only by the remove commands.
     */
    public DialogClickHandler(DownloadQueueActivity.CommandRunnable holder, MenuCommand event, CheckBox checkBox)
    {
        this.kind = 2;
        this.source = holder;
        this.argument = event;
        this.checkBox = checkBox;
    }

    public DialogClickHandler(BaseActivity owner, EditText field, Consumer consumer)
    {
        this.kind = 1;
        this.source = owner;
        this.checkBox = field;
        this.argument = consumer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (this.kind)
        {
            case 0 -> {
                CheckBox cb = (CheckBox) checkBox;
                BaseActivity activity = (BaseActivity) source;
                AlertDialog dg = (AlertDialog) argument;

                // RememberBatteryOptimizationTask is queued only when the box is ticked. The
                // stored dialog is dismissed either way, and only if it is non-null.
                if (cb.isChecked())
                    activity.executor.execute(new RememberBatteryOptimizationTask());

                if (dg != null)
                    dg.dismiss();
            }
            case 1 -> {
                BaseActivity activity = (BaseActivity) source;
                EditText field = (EditText) checkBox;
                Consumer consumer = (Consumer) argument;

                // The field and the consumer are handed to a task on the activity's executor
                // instead of being used on the click thread.
                activity.executor.execute(new androidx.browser.trusted.d_2(field, consumer, 17));
            }
            default -> {
                DownloadQueueActivity.CommandRunnable holder = (DownloadQueueActivity.CommandRunnable) source;
                MenuCommand event = (MenuCommand) argument;
                CheckBox cb = (CheckBox) checkBox;
                DownloadQueueActivity da = holder.outer;

                // Each whole-queue command (STARTQUEUE, ENQUEUEALL, CANCELALL, REMOVEALL,
                // PAUSEALL) acts on everything unless the adapter is in selection mode. In that
                // mode it does exactly what its selected-items counterpart does.
                if (event == MenuCommand.STARTQUEUE) {
                    if (!da.adapter.selectionMode)
                        da.executor.execute(new PreferenceUpdateTask(true, false, false));
                    else da.reorderDownloads();
                } else if (event == MenuCommand.ENQUEUEALL)
                {
                    if (!da.adapter.selectionMode)
                        da.executor.execute(new ResetDownloadsRunnable(da));
                    else da.executor.execute(new QueueRunnable(da, 8));
                } else if (event == MenuCommand.ENQUEUE_SELECTED)
                    da.executor.execute(new QueueRunnable(da, 8));
                else if (event == MenuCommand.MOVE_SELECTED)
                    da.executor.execute(new QueueRunnable(da, 11));
                else if (event == MenuCommand.CANCELALL)
                {
                    // Cancelling everything calls the manager directly on the click thread, then
                    // posts QueueRunnable with selector 10 to the main thread.
                    if (!da.adapter.selectionMode)
                    {
                        DownloadManager.getInstance().cancelAll();
                        MainThread.post2(new QueueRunnable(da, 10));
                    }
                    else da.stopSelectedDownloads();
                } else if (event == MenuCommand.CANCEL_SELECTED)
                    da.stopSelectedDownloads();
                else if (event == MenuCommand.START_SELECTED)
                    da.reorderDownloads();
                else if (event == MenuCommand.REMOVEALL)
                {
                    if (!da.adapter.selectionMode)
                    {
                        // The checkbox state is read once and passed to removeDownloads together
                        // with the collected tasks.
                        boolean checked = cb.isChecked();
                        ArrayList<DownloadTask2> downloads = new ArrayList<>();
                        // Each item is detached from the manager and then collected. Any
                        // exception, such as a ClassCastException when "download" is not a
                        // DownloadTask2, is swallowed. That item is then left out and the loop
                        // goes on with the rest.
                        for (HashMap<String, Object> item : da.downloadItems) {
                            try {
                                DownloadTask2 download = (DownloadTask2) item.get("download");
                                DownloadManager.getInstance().remove(download, false);
                                downloads.add(download);
                            } catch (Exception e) {
                            }
                        }
                        da.removeDownloads(downloads, checked);
                    }
                    else da.removeSelectedDownloads(cb.isChecked());
                } else if (event == MenuCommand.CLEAR_SELECTED)
                    da.removeSelectedDownloads(cb.isChecked());
                else if (event == MenuCommand.REMOVE_COMPLETED)
                {
                    // Completed items are gathered into a separate list and handed to
                    // RemoveItemsRunnable on the main thread, instead of being removed inside the
                    // loop over downloadItems.
                    ArrayList<HashMap<String, Object>> itemsToRemove = new ArrayList<>();

                    for (HashMap<String, Object> item : da.downloadItems) {
                        DownloadTask2 download = (DownloadTask2) item.get("download");
                        // Only items whose status.state equals 5 are picked. Each one also queues
                        // DownloadStateRunnable(1, download) and sets
                        // HistoryActivity.needsRefresh.
                        if (download.status.state == 5) {
                            itemsToRemove.add(item);
                            da.executor.execute(new DownloadStateRunnable(1, download));
                            HistoryActivity.needsRefresh = true;
                        }
                    }
                    MainThread.post2(new RemoveItemsRunnable(da, itemsToRemove));
                } else if (event == MenuCommand.PAUSEALL)
                {
                    // Pausing everything calls the manager on the click thread, then posts
                    // QueueRunnable with selector 7.
                    if (!da.adapter.selectionMode)
                    {
                        DownloadManager.getInstance().pauseAll();
                        MainThread.post2(new QueueRunnable(da, 7));
                    }
                    else da.pauseDownloads();
                } else if (event == MenuCommand.PAUSE_SELECTED)
                    da.pauseDownloads();
            }
        }
    }
}

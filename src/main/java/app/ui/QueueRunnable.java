/*
 * Performs one step of the download queue screen, chosen by type, from setting up the list to
 * dialogs and bulk actions on selected rows. Several cases chain into others: 4 runs 12 on the
 * executor and may post 13, 8 posts 18, and 11 posts 15. Unlisted types such as 15 and 18 only
 * tell the adapter that its data changed. Selected rows live in the adapter's selectedItems map,
 * and each value holds its DownloadTask2 under the key "download".
 */
package app.ui;

import android.text.SpannableString;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.DialogActionListener;
import app.menu.BaseActivity;
import com.soltevo.android.td.main.DownloadQueueActivity;
import config.AppConfig;
import download2.SqliteDownloadStore;
import app.ui2.DialogClickHandler;
import app.ui2.DismissOnClickListener;
import app.ui2.RememberChoiceCancelListener;
import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.download.DownloadUtils;
import app.download.ui.DownloadUi;
import app.dialog2.DialogHelper;
import app.prefs.FirstRunChecker;
import receivers.AlarmScheduler;
import registry.ActivityRegistry;
import app.settings.Settings2;
import app.thread.MainThread;
import toast.ToastHelper;

public final class QueueRunnable implements Runnable {
    public final DownloadQueueActivity activity;
    public QueueRunnable(DownloadQueueActivity activity, int type) { this.type = type;
this.activity = activity; }
    @Override public final void run() { switch (type) { case 0:  {
                // Scrolls to the last row. Any exception here is ignored, so a failed scroll
                // leaves the list where it was.
                try { final SimpleAdapter adapter1 = activity.adapter;
                    if(adapter1 != null) { activity.listView.setSelection(adapter1.getCount() - 1); }
                }
                catch(Exception ex) { }
                break; }
            // Builds a battery optimisation notice that cannot be closed by back or by an outside
            // touch. A vertical layout holds the instructions and, below them, a right-aligned row
            // with the don't-show-again label and the checkbox.
            case 1:  { final BaseActivity activity1 = activity.hostActivity; final String title = activity1.getString(R.string.batteryOptimizationTitle); final String dontShowMsg = activity1.getString(R.string.DontShowAgain); final AlertDialog alert = new MaterialAlertDialogBuilder(activity1).create(); alert.setCancelable(false); alert.setCanceledOnTouchOutside(false); alert.setTitle(title); final String message = activity1.getString(R.string.batteryOptimizationInstructions); CheckBox checkbox = new CheckBox(activity1); LinearLayout lin = new LinearLayout(activity1); lin.setOrientation(1); lin.setPadding(40, 40, 40, 40); if(message != null) { TextView textView = new TextView(activity1); textView.setText(message); lin.addView(textView); }
                if(dontShowMsg != null) { LinearLayout horizontal = new LinearLayout(activity1); horizontal.setGravity(5); horizontal.setOrientation(0); TextView tipView = new TextView(activity1); tipView.setText(dontShowMsg); tipView.setPadding(20, 20, 20, 20); tipView.setEnabled(true); tipView.setVisibility(0); horizontal.addView(tipView); horizontal.addView(checkbox); lin.addView(horizontal); }
                // The positive, negative and cancel handlers each receive the same checkbox and
                // the host activity. DialogHelper sizes the dialog before it is shown.
                alert.setView(lin); alert.setButton(AlertDialog.BUTTON_POSITIVE, activity1.getString(R.string.clickHereToChangeSettings), new DialogActionListener(activity1, checkbox, 2)); alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity1.getString(R.string.cancel), new DialogClickHandler(checkbox, activity1, alert)); alert.setOnCancelListener(new RememberChoiceCancelListener(checkbox, activity1, alert)); DialogHelper.applyDialogSize(activity1, alert); alert.show();
                break; }
            // Prepares the queue list: row layout and ids, click handlers, the progress thread and
            // a list refresh on the executor. The retry alarm is scheduled only when AppConfig
            // enables alarms and auto-retry is on.
            case 4:  { activity.rowLayout = R.layout.queue_file_row;
                // The multi-network prompt needs at least one active download and 10 or more
                // unfinished stored ones, and it shows only once because the key is marked before
                // case 13 is posted. For example, 1 active and 12 unfinished prompts, while 0
                // active never does.
                activity.fileNameId = R.id.FILE_NAME; activity.listView = (ListView)activity.hostActivity.findViewById(R.id.queue_list); activity.listView.setVerticalScrollBarEnabled(false); activity.listView.setItemsCanFocus(false); Class<?> mainActivity = ActivityRegistry.mainActivity; activity.listView.setOnItemClickListener(new DownloadItemClickListener(activity)); activity.listView.setOnItemLongClickListener(new DownloadItemLongClickListener(activity)); activity.startProgressThread(); activity.executor.runTask(new DownloadListRefresher(activity, true, activity.hostActivity)); if(AppConfig.alarmsEnabled && Settings2.isAutoRetryQueueOnInterval()) AlarmScheduler.getInstance().scheduleAlarm(); activity.executor.runTask(new QueueRunnable(activity, 12)); if(DownloadQueueManager.getInstance().countActive() != 0 && SqliteDownloadStore.getInstance().countUnfinished() >= 10) { if(FirstRunChecker.isFirstTime(activity.hostActivity, "promptMultiNetwork")) { FirstRunChecker.markShown(activity.hostActivity, "promptMultiNetwork"); MainThread.post2(new QueueRunnable(activity, 13)); } }
                break; }
            // Removes from the map only the selected downloads whose status.state is 4, 5, 6 or 7,
            // and the others stay listed. Selection mode is then left, and type 18 is posted to
            // refresh the adapter.
            case 8:  { Set<Map.Entry<Integer, HashMap<String, Object>>> tmpSet = activity.adapter.selectedItems.entrySet(); for(Map.Entry<Integer, HashMap<String, Object>> entry : tmpSet) { HashMap<String, Object> item = entry.getValue(); final DownloadTask2 download = (DownloadTask2)item.get("download"); if(download.status.state == 5 || download.status.state == 4 || download.status.state == 6 || download.status.state == 7) { DownloadQueueActivity.removeDownloadFromMap(item); }
                } if(activity.adapter.selectionMode) { activity.clearSelection(); activity.exitSelectionMode(); }
                MainThread.post2(new QueueRunnable(activity, 18));
                break; }
            case 11:  {
                // Only selected downloads that DownloadUtils reports as finished are moved, and if
                // none qualify a noFilesSelected toast is shown instead. In either case the
                // selection is cleared and type 15 refreshes the adapter.
                ArrayList<DownloadTask2> downloads_tmp = new ArrayList<>(); Set<Map.Entry<Integer, HashMap<String, Object>>> tmpSet_ = activity.adapter.selectedItems.entrySet(); for(Map.Entry<Integer, HashMap<String, Object>> entry : tmpSet_) { HashMap<String, Object> item = entry.getValue(); final DownloadTask2 download = (DownloadTask2)item.get("download"); if(DownloadUtils.isFinishedState(download)) downloads_tmp.add(download);
                }
                if(!downloads_tmp.isEmpty()) { DownloadUi.moveDownloads(activity.hostActivity, downloads_tmp); }
                    else { ToastHelper.showCenterLong(activity.hostActivity, activity.getString(R.string.noFilesSelected)); }
                if(activity.adapter.selectionMode) { activity.clearSelection(); activity.exitSelectionMode(); }
                MainThread.post2(new QueueRunnable(activity, 15));
                break; }
            case 12:  {
                // Posts KeepScreenOnRunnable2 to the main thread only when the screen-on setting
                // is set and the host activity exists.
                if(Settings2.isScreenOn() && (activity.hostActivity) != null) { MainThread.post2(new KeepScreenOnRunnable2(activity)); }
                break; }
            // Shows a confirm dialog offering the multiple network boost, which touching outside
            // does not close.
            case 13:  { String message = activity.getResources().getString(R.string.enableMobileDataAndIncreaseYourSpeed); app.dialog.DialogClickHandler acceptListener = new app.dialog.DialogClickHandler(activity.hostActivity, 2); DismissOnClickListener cancelListener = new DismissOnClickListener(2); String title = activity.hostActivity.getString(R.string.MutlipleNetworkBoost); SpannableString messageText = new SpannableString(message); BaseActivity activity1 = activity.hostActivity; DialogHelper.showConfirmDialog(title, messageText, activity1, activity1.getString(R.string.ok), acceptListener, activity.hostActivity.getString(R.string.cancel), cancelListener, true, -1).setCanceledOnTouchOutside(false);
                break; }
            // Besides notifying the adapter, redraws the rows currently on screen.
            case 17:  { activity.adapter.notifyDataSetChanged(); activity.updateVisibleRows();
                break; }
            default:  { activity.adapter.notifyDataSetChanged();
                break; } } }
    public final int type;
}

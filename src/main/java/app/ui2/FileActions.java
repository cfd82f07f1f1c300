/*
 * Static helpers for the rating prompt, for opening a downloaded file, for choosing a download
 * folder and for posting a result dialog. Work that reads preferences or the database runs on
 * activity.executor. Dialogs are posted to the main thread through MainThread.post2, and the
 * button listeners send their preference writes back to the executor. The rating flow runs from
 * checkRatePrompt to RatePromptTask, then RateDialogTask, then one of the button listeners. The
 * static ratePromptShown flag is the only state the helpers share.
 */
package app.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.preference.PreferenceManager;

import com.soltevo.android.tdmpro.R;

import app.dialog.DialogTask;
import app.dialog2.DialogHelper;
import app.menu.BaseActivity;
import app.settings.Settings2;
import app.thread.MainThread;
import app.ui.NetworkSettingsFragment;
import app.ui.ResultConsumer;
import app.ui.SettingsActivity;
import app.video.StartupTask;
import config.AppConfig;
import app.util2.DownloadManager;
import download2.SqliteDownloadStore;
import kotlinx.coroutines.e0_2;
import playback.Playback;
import app.prefs.FirstRunChecker;
import app.prefs.PreferenceReader;
import storageaccess.StorageAccess;
import toast.ToastHelper;

public final class FileActions
{
    /**
     * Lives for the whole process. It is set before the check is scheduled, so a check that finds
     * nothing to show, or that fails, is not retried until the process restarts.
     */
    public static boolean ratePromptShown = false;

    // Schedules the rating prompt check at most once
    public static void checkRatePrompt(BaseActivity activity) {
        if (ratePromptShown) return;
        ratePromptShown = true;
        // The check runs on the activity's executor. The dialog itself is posted back later by
        // RatePromptTask.
        activity.executor.execute(new RatePromptTask(activity));
    }

    /**
     * Decides whether to show the rating dialog. It returns early once "rated" is stored as true,
     * and otherwise posts RateDialogTask when enough downloads are unfinished.
     */
    private static final class RatePromptTask implements Runnable {
        private final BaseActivity activity;

        public RatePromptTask(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            PreferenceReader reader = (PreferenceReader) Settings2.settings;
            if (reader.getBoolean("rated", false)) return;

            try {
                // Only prompt once the count exceeds two
                int activeDownloads = AppConfig.databaseEnabled ? SqliteDownloadStore.getInstance().countUnfinished() : 0;
                // With AppConfig.databaseEnabled off the count is forced to 0, so no prompt
                // appears. Three unfinished downloads give 3 > 2 and post the dialog, while two do
                // not.
                if (activeDownloads > 2) {
                    MainThread.post2(new RateDialogTask(this));
                }
            } catch (Exception e) {
                // Any exception from the store skips the prompt silently. Because ratePromptShown
                // is already true, there is no second attempt this process.
                return;
            }
        }
    }

    /**
     * Builds the rating dialog after being posted through MainThread.post2. It reaches the
     * activity through the RatePromptTask it was given.
     */
    private static final class RateDialogTask implements Runnable {
        private final RatePromptTask promptTask;

        public RateDialogTask(RatePromptTask promptTask) {
            this.promptTask = promptTask;
        }

        @Override
        public final void run() {
            // OK: marks rated = true, opens the app's page
            OnClickListener okListener = new RatePositiveListener(this);
            // Cancel: marks rated = true too
            OnClickListener cancelListener = new RateLaterListener(this);
            
            // The message is the thanks string, then e0_2.k and a full stop, then a line break and
            // the request to rate.
            Context context = promptTask.activity;
            String message = context.getString(R.string.thanksForUsing) + " " + e0_2.k + ".\n" +
                    context.getString(R.string.pleaseRateAppToShowSupport);
            String positiveText = context.getString(R.string.ok);
            String neutralText = context.getString(R.string.cancel);
            
            TextView tv = new TextView(context);
            // The TextView is never added to a layout. It exists only so that BufferType.SPANNABLE
            // makes getText return a Spannable, which lets the cast on the next line succeed.
            tv.setText(message + "\n" + "\u2605\u2605\u2605\u2605\u2605", TextView.BufferType.SPANNABLE);
            Spannable text = (Spannable) tv.getText();
            
            AlertDialog dialog = DialogHelper.showConfirmDialog(context.getString(R.string.rateApp), text, promptTask.activity, positiveText, okListener, neutralText, cancelListener, false, 20);
            // Back-press cancel only dismisses the dialog and leaves "rated" unset. Only the OK
            // and Cancel buttons write "rated" as true.
            dialog.setOnCancelListener(new RateDialogCancelListener(dialog));
            // Touches outside the dialog do not cancel it, so the user must press a button or the
            // back key.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    // OK button clicked: mark rated and open the app's page
    private static final class RatePositiveListener implements OnClickListener {
        /**
         * Gives access, through the dialog task and then its prompt task, to the activity used for
         * the executor, the package name and opening the link.
         */
        private final RateDialogTask dialogTask;

        public RatePositiveListener(RateDialogTask dialogTask) {
            this.dialogTask = dialogTask;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            // Mark rated in background
            dialogTask.promptTask.activity.executor.execute(new MarkRatedTask());
            // Open the link for this package
            Context context = dialogTask.promptTask.activity;
            // The activity itself is used unless it is a ContextThemeWrapper that is not an
            // AppCompatActivity. In that case its base context is unwrapped and cast to Activity.
            Activity activity = (context instanceof AppCompatActivity) || !(context instanceof ContextThemeWrapper) 
                ? (Activity) context : (Activity) ((ContextWrapper) context).getBaseContext();
            // The link is built from this app's own package name and opened through
            // DownloadManager.openUri on the chosen activity.
            Uri uri = DownloadManager.buildAppUri(dialogTask.promptTask.activity.getPackageName());
            DownloadManager.openUri(activity, uri, null, false);
        }
    }

    // Cancel button clicked: mark rated = true too
    private static final class RateLaterListener implements OnClickListener {
        /**
         * Cancel stores the same "rated" flag as OK, so both buttons stop the prompt for good, and
         * only OK opens the link.
         */
        private final RateDialogTask dialogTask;

        public RateLaterListener(RateDialogTask dialogTask) {
            this.dialogTask = dialogTask;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            // Mark rated in background
            dialogTask.promptTask.activity.executor.execute(new MarkRatedOnDismissTask());
        }
    }

    // Dialog cancelled (back press / outside): just close dialog
    private static final class RateDialogCancelListener implements OnCancelListener {
        /**
         * The dialog is held so that onCancel can dismiss it. The callback's own argument is
         * ignored.
         */
        private final AlertDialog dialog;

        public RateDialogCancelListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Writes "rated" as true through the shared editor and then calls save. Its body is the same
     * as MarkRatedTask's, and it is run from the Cancel button.
     */
    private static final class MarkRatedOnDismissTask implements Runnable {
        @Override
        public final void run() {
            ((PreferenceReader) Settings2.settings).editor.putBoolean("rated", true);
            ((PreferenceReader) Settings2.settings).save();
        }
    }

    /**
     * forceChooser selects openFileChooser over openFile at the end of every path. Only a file
     * outside app storage whose "promptOpenFile" prompt is still due gets the explanation dialog
     * first.
     */
    public static void openFile(BaseActivity activity, String fileName, boolean forceChooser)
    {
        // A file inside app storage with StorageAccess off gets RememberChoiceDialogRunnable on
        // the main thread instead of opening directly.
        if (app.fileops.FileActions.isInAppStorage(activity, fileName) && !StorageAccess.enabled)
        {
            MainThread.post2(new RememberChoiceDialogRunnable(activity,
                                                        activity.getString(R.string.OpenPrivateFile),
                                        forceChooser, fileName));
        }
        else if (!app.fileops.FileActions.isInAppStorage(activity, fileName) &&
            FirstRunChecker.shouldPrompt(activity, "promptOpenFile"))
        {
            // OpenFileChoiceListener turns off "promptOpenFile" before it opens the file on a new
            // thread, so this dialog appears at most once after a press of its button.
            OnClickListener okListener = new OpenFileChoiceListener(activity, fileName, forceChooser);
            TextView tv = new TextView(activity);
            // The same TextView step as in RateDialogTask, used only to obtain a Spannable for the
            // dialog text.
            tv.setText(activity.getString(R.string.ifFileDoesnotOpenTryFromWithinApp), TextView.BufferType.SPANNABLE);
            Spannable text = (Spannable) tv.getText();
            MainThread.post2(new GotItRunnable(activity.getString(R.string.openExternalApp),
                text, activity, okListener));
        }
        else
        {
            // The direct path: OpenFileTask runs on the activity's executor with the same path and
            // chooser flag.
            activity.executor.execute(new OpenFileTask(activity, fileName, forceChooser));
        }
    }

    /**
     * When private storage is enabled the download folder cannot change, so the user gets only a
     * toast. Otherwise the current state is collected and StorageChoiceTask is posted to pick the
     * dialog.
     */
    public static void chooseDownloadFolder(Activity activity, String message)
    {
        if (((PreferenceReader) Settings2.settings).getBoolean("enablePrivateStoragePref", false))
        {
            ToastHelper.showCenterLong(activity, activity.getString(R.string.CannotChangeDirDisablePrivateStorage));
        }
        else
        {
            // The last directory is read here and travels to the task as lastDir, which decides
            // between a dialog and opening the picker right away.
            String lastDir = Settings2.getLastDir();
            String title = activity.getString(R.string.SaveFileTo);
            String storageMsg = activity.getString(R.string.chooseDownloadFolder);
            String externalMsg = activity.getString(R.string.deviceSupportsWriteSD);

            NetworkSettingsFragment preferenceFragment = SettingsActivity.preferenceFragment;
            // Read from the default SharedPreferences, not from Settings2, with e0_2.w as the
            // value when the key is missing.
            boolean enableSdStoragePref = PreferenceManager.
                getDefaultSharedPreferences(activity).getBoolean("enableSDCardAccessApiPref", e0_2.w);

            // Argument order matters. externalMsg becomes the task's message, the caller's message
            // becomes its path, and storageMsg becomes its chooseMessage.
            MainThread.post2(new StorageChoiceTask(activity, externalMsg, enableSdStoragePref,
                message, title, lastDir, storageMsg));
        }
    }

    /**
     * Picks the folder flow from four inputs: whether the SD-card API is enabled, whether path is
     * null, whether the storage permission is blocked, and whether a last directory existed.
     */
    private static final class StorageChoiceTask implements Runnable {
        private final Activity activity;
        private final String message;
        private final boolean sdCardApiEnabled;
        private final String path;
        private final String title;
        private final String lastDir;
        private final String chooseMessage;

        public StorageChoiceTask(Activity activity, String message, boolean sdCardApiEnabled,
                                 String path, String title, String lastDir, String chooseMessage) {
            this.activity = activity;
            this.message = message;
            this.sdCardApiEnabled = sdCardApiEnabled;
            this.path = path;
            this.title = title;
            this.lastDir = lastDir;
            this.chooseMessage = chooseMessage;
        }

        @Override
        public final void run() {
            Activity context = activity;
            // With the SD-card API on, the branches below cover every combination of path, blocked
            // permission, lastDir and e0_2.C. With it off, StartupTask starts at once.
            if (sdCardApiEnabled) {
                String neutral = context.getString(R.string.InternalOnly);
                String positive = context.getString(R.string.SelectStorage);

                // "Internal only" button
                OnClickListener internalListener = new OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The "Internal only" button starts the same StartupTask on a new thread
                        // as the branch taken when the SD-card API is off.
                        new Thread(new StartupTask(activity, 2, true)).start();
                    }
                };

                // "Select storage" button: open the tree picker
                OnClickListener retryListener = new StorageRetryListener(this);

                // Inspect permission state to determine which dialog branch to use
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // PERMISSION_DENIED means that WRITE_EXTERNAL_STORAGE is not currently granted.
                boolean permissionDenied = (PermissionChecker.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_DENIED);
                // shouldShowRequestPermissionRationale is false both when the permission was never
                // requested and when it was refused for good. blockedPermission is therefore true
                // in either case while the permission is denied.
                boolean blockedPermission = (shouldShowRationale == false) && permissionDenied;

                // Example: a null path, a granted permission and a saved last directory reach the
                // fifth branch. That branch shows the "device supports" toast and opens the tree
                // picker without forcing the root.
                if (this.path != null && blockedPermission) {
                    // provide message and a single Select Storage button
                    DialogHelper.showSpannableDialog(title, new SpannableString(this.path), context, positive, retryListener, true, false);
                } else if (this.path == null && blockedPermission && lastDir != null) {
                    // show app-specific external message and open tree picker with root if needed
                    ToastHelper.showCenterLong(context, message);
                    // open tree picker (true -> use root if no last dir)
                    boolean useRoot = (Settings2.getLastDir() == null);
                    // A failure to open the picker is dropped, so the user sees only the toast
                    // that came before it.
                    try {
                        app.fileops.FileActions.openDocumentTree(context, useRoot);
                    } catch (Exception ignored) {}
                } else if (this.path == null && blockedPermission && lastDir == null) {
                    // provide message and a single Select Storage button
                    DialogHelper.showSpannableDialog(title, new SpannableString(this.chooseMessage), context, positive, retryListener, true, false);
                } else if (this.path == null && !blockedPermission && lastDir == null) {
                    // provide message and a single Select Storage button
                    DialogHelper.showSpannableDialog(title, new SpannableString(this.chooseMessage), context, positive, retryListener, true, false);
                } else if (this.path == null && !blockedPermission && lastDir != null) {
                    // permission ok: show device supports message and open tree picker
                    ToastHelper.showCenterLong(context, context.getString(R.string.deviceSupportsWriteSD));
                    // useRoot reads the last directory again at this moment rather than using the
                    // lastDir captured when the task was built. It is false here unless that
                    // setting was cleared in between.
                    boolean useRoot = (Settings2.getLastDir() == null);
                    try {
                        app.fileops.FileActions.openDocumentTree(context, useRoot);
                    } catch (Exception ignored) {}
                } else if (this.path != null && !blockedPermission && e0_2.C) {
                    // two options: internal only or select storage
                    DialogHelper.showConfirmDialog(title, new SpannableString(this.path), context, neutral, internalListener, positive, retryListener, true, -1);
                } else if (this.path != null && e0_2.C == false) {
                    // single option to select storage
                    DialogHelper.showSpannableDialog(title, new SpannableString(this.path), context, positive, retryListener, true, false);
                }
            } else if (!sdCardApiEnabled) {
                // Start the task directly
                new Thread(new StartupTask(activity, 2, true)).start();
            }
        }
    }

    /**
     * Handles the "Select storage" button. It shows the task's message as a toast and then opens
     * the tree picker, forcing the root only when no last directory is stored.
     */
    private static final class StorageRetryListener implements OnClickListener {
        private final StorageChoiceTask outer;
        public StorageRetryListener(StorageChoiceTask outer) { this.outer = outer; }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            // Try to open document tree picker again
            ToastHelper.showCenterLong(outer.activity, outer.message);
            // As in the branches above, the root is used only when Settings2 has no last directory
            // when the button is pressed.
            boolean useRoot = (Settings2.getLastDir() == null);
            try {
                app.fileops.FileActions.openDocumentTree(outer.activity, useRoot);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Synchronized on the FileActions class. It only posts a DialogTask that carries the playback
     * result and the consumer to the main thread.
     */
    public static synchronized void postToUiThread(BaseActivity activity, Playback result, ResultConsumer listener)
    {
        MainThread.post2(new DialogTask(activity, result, listener, 4));
    }

    /**
     * Run on the executor when OK is pressed. It writes "rated" as true and then saves, which
     * stops every later rating check at its first test.
     */
    private static final class MarkRatedTask implements Runnable {
        @Override
        public final void run() {
            // mark rated in preferences (runs on executor)
            ((PreferenceReader) Settings2.settings).editor.putBoolean("rated", true);
            ((PreferenceReader) Settings2.settings).save();
        }
    }

}

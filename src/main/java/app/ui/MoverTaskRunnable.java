/*
 * Drives the file-move screen by action code. Code 0 opens a folder picker, either the system tree
 * picker or the app's own directory browser, depending on a preference. Code 1 starts the moves,
 * and code 2 polls, posting a progress refresh every 200 ms. Any other code updates the progress
 * views and, once every pending move is done, shows the completion dialog once. Code 2 sleeps on
 * its thread, while the refreshes it posts change views and go through MainThread.post2.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.SpannableString;

import androidx.preference.PreferenceManager;

import app.dialog2.DialogHelper;
import app.menu.BaseActivity;
import app.thread.MainThread;
import com.soltevo.android.td.main.TurboDownloadMoverActivity;
import com.soltevo.android.tdmpro.R;

public final class MoverTaskRunnable implements Runnable {

    public final TurboDownloadMoverActivity activity;
    public final int action;

    public MoverTaskRunnable(TurboDownloadMoverActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action){
            case 0:
                BaseActivity actvity = activity.hostActivity;
                boolean enableSaf = PreferenceManager.getDefaultSharedPreferences(actvity).getBoolean(
                        "enableSDCardAccessApiPref",
                        kotlinx.coroutines.e0_2.w
                );

                if (enableSaf) {
                    BaseActivity a = activity.hostActivity;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    i.addFlags(64);
                    i.addFlags(1);
                    i.addFlags(2);

                    try {
                        // The initial location at the primary storage root is optional: if
                        // building that URI throws, the picker opens without it.
                        Uri initial = DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:"
                        );

                        i.putExtra("android.provider.extra.INITIAL_URI", initial);

                    } catch (Exception e) {
                    }

                    i.putExtra(
                            "android.provider.extra.PROMPT",
                            a.getString(R.string.SaveFileTo)
                    );

                    i.putExtra("android.content.extra.SHOW_ADVANCED", true);

                    i.putExtra("android.intent.extra.LOCAL_ONLY", true);

                    try {
                        // Request code 10004 matches the tree-result branch in
                        // SettingsActivity.onActivityResult. If no activity can take the intent,
                        // the app's own directory browser is posted instead.
                        a.startActivityForResult(i, 10004);
                    } catch (Exception e) {
                        MainThread.post2(new app.ui.OpenFilePickerRunnable(a));
                    }

                } else if (!enableSaf) {

                    final BaseActivity act = activity.hostActivity;
                    MainThread.post2(new app.ui.OpenFilePickerRunnable(act));

                } else {

                    activity.finish();
                }
                break;
            case 1:
                activity.startMoves();
                break;
            case 2:
                // The loop runs at least once. After each 200 ms pause it posts a refresh (code
                // 3), and it stops when cancelled or when currentIndex reaches the pending count.
                // An interrupt only ends the current sleep early.
                do {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ignored) {}

                    MainThread.post2(new MoverTaskRunnable(activity, 3));

                } while (!activity.cancelled
                        && activity.currentIndex < TurboDownloadMoverActivity.pendingMoves.size());
                break;
            default:
                // sizeBar restarts at 0, and the counter reads currentIndex/total, for example
                // 3/10 after three of ten moves.
                activity.titleText.setText(activity.title);

                activity.sizeBar.setProgress(0);
                activity.progressBar.setProgress(activity.currentIndex);

                activity.counterText.setText(
                        activity.currentIndex + "/"
                                + TurboDownloadMoverActivity.pendingMoves.size()
                );

                if (activity.currentIndex == TurboDownloadMoverActivity.pendingMoves.size()) {

                    // Any exception from dismiss is swallowed so that the completion message below
                    // can still show.
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        try {
                            activity.progressDialog.dismiss();
                        } catch (Exception ignored) {}
                    }

                    // More than one refresh can arrive after the last move, such as ones already
                    // queued by the polling loop, so completed makes sure the dialog shows only
                    // once.
                    if (!activity.completed) {
                        String msg = activity.getString(R.string.Move) + " "
                                + activity.getString(R.string.completed);

                        // The message is the Move and completed strings joined by a space; when
                        // hasError is set, ", ", the Error string, ": " and errorMessage are
                        // appended.
                        if (activity.hasError) {
                            msg += ", " + activity.getString(R.string.Error)
                                    + ": " + activity.errorMessage;
                        }

                        DialogInterface.OnClickListener finishListener =
                                new MoverFinishListener(activity);

                        try {
                            DialogHelper.showSpannableDialog(
                                    activity.getString(R.string.action),
                                    new SpannableString(msg),
                                    activity.hostActivity,
                                    activity.getString(R.string.ok),
                                    finishListener,
                                    true,
                                    false
                            );
                        } catch (Exception ignored) {}
                    }

                    // completed is set even if showing the dialog threw, so a failed dialog is not
                    // retried.
                    activity.completed = true;
                }
        }

    }
}

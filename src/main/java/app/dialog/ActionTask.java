/*
 * Runs one of several deferred jobs chosen by the action code, so callers can queue work with up
 * to two untyped arguments and a boolean. Action 0 starts a link search on the results screen.
 * Actions 1 and 3 redraw the segments of a download's progress bar. Action 2 opens the directory
 * picker, and any other value loads a localized privacy policy text before posting a dialog task.
 * The runtime types of target and extra, and the meaning of flag, depend on action, so a
 * mismatched pair throws ClassCastException in run.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.view.SegmentedDownloadProgressBar;

import app.download.DownloadTask2;
import app.downloads.DownloadListAdapter;
import app.downloads.DownloadViewHelper;
import eula.Eula;
import app.file.FileUtils;
import app.locale.LocaleManager;
import registry.ActivityRegistry;
import app.prefs.FirstRunChecker;
import app.thread.MainThread;

import java.io.IOException;
import java.io.InputStream;

public final class ActionTask implements Runnable
{
    public final int action;
    public final Object target,extra;
    public final boolean flag;

    /**
     * This constructor takes target, extra, flag, action, while the one below takes flag before
     * extra, so callers must use the overload that matches their argument order.
     */
    public ActionTask(Object target,Object extra, boolean flag, int action)
    {
        this.action=action;
        this.target=target;
        this.extra=extra;
        this.flag=flag;
    }

    public ActionTask(Activity activity, boolean flag,Object extra, int action)
    {
        this.action=action;
        this.target=activity;
        this.flag=flag;
        this.extra=extra;
    }

    @Override
    public final void run()
    {
        switch (action)
        {
            case 0:
                UrlGrabberActivity _this=(UrlGrabberActivity)target;
                // isSearching keeps a second refresh from starting while a search runs; the
                // search tasks clear it when they end.
                if (!UrlGrabberActivity.isSearching)
                {
                    UrlGrabberActivity.isSearching=true;
                    // flag means keep the existing results: the list is cleared only when flag is
                    // false, and the same flag is passed on to the fetch.
                    boolean clearResultList = !flag;
                    _this.initAdapter(clearResultList);
                    _this.startLinkFetch(flag);
                }
                return;
            case 1:
                DownloadTask2 downloadTask=(DownloadTask2)target;
                SegmentedDownloadProgressBar progressBar=(SegmentedDownloadProgressBar)extra;
                DownloadViewHelper.updateSegments(downloadTask,progressBar,flag);
                return;
            case 2:
                android.app.Activity activity2=(Activity)target;
                String dir=(String)extra;
                try
                {
                    Intent cmdIntent = new Intent(activity2, ActivityRegistry.directoryFileManagerActivity);
                    Bundle cmdBundle = new Bundle();
                    if (dir != null)
                    {
                        if (!dir.startsWith("content://"))
                            cmdBundle.putString("lastDir",dir);
                        else
                            cmdBundle.putString("lastDir", Environment.getExternalStorageDirectory().getPath());
                    }
                    cmdBundle.putBoolean("enableMimeTypes",true);
                    // flag decides whether the picker is opened with write access.
                    cmdBundle.putBoolean("write",flag);
                    cmdBundle.putBoolean("dirSelection",true);
                    cmdBundle.putBoolean("fileShowing",true);
                    cmdIntent.putExtras(cmdBundle);
                    // The picker's reply comes back to activity2 with request code 10001.
                    activity2.startActivityForResult(cmdIntent, 10001);
                }
                catch (Exception cmde)
                { }
                return;
            case 3:
                DownloadTask2 task=(DownloadTask2)target;
                DownloadListAdapter.RowHolder editRow =(DownloadListAdapter.RowHolder)extra;
                // Same as action 1, but the progress bar is taken from a download list row holder.
                DownloadViewHelper.updateSegments(task,editRow.progressBar,flag);
                return;
            default:
                Activity activity=(Activity)target;
                Handler messageHandler =(Handler)extra;
                // With flag set, nothing is shown once the v1.3 terms have been accepted; with
                // flag false the dialog is shown every time.
                if (FirstRunChecker.isAccepted(activity,"v1.3") && flag)
                    return;
                try
                {
                    int privacyPolicyId = Eula.PRIVACY_POLICY_RES_ID;
                    String lang = LocaleManager.getSavedLocale(activity);
                    // The saved locale picks the raw resource by language prefix, so "es" or
                    // "es_MX" both select the Spanish file; any other language keeps
                    // Eula.PRIVACY_POLICY_RES_ID.
                    if (lang.startsWith("es"))
                        privacyPolicyId=R.raw.privacy_policy_es;
                    else if (lang.startsWith("pt"))
                        privacyPolicyId=R.raw.privacy_policy_pt;
                    else if (lang.startsWith("fr"))
                        privacyPolicyId=R.raw.privacy_policy_fr;
                    else if (lang.startsWith("it"))
                        privacyPolicyId=R.raw.privacy_policy_it;
                    InputStream is = activity.getResources().openRawResource(privacyPolicyId);
                    // The whole resource is read into memory and decoded as UTF-8 before being
                    // stored in kotlinx.coroutines.e0_2.n.
                    byte[] buffer = FileUtils.readBytes(is,0);
                    String privacyPolicyText = new String(buffer, "UTF-8");
                    kotlinx.coroutines.e0_2.n = privacyPolicyText;
                }
                catch (IOException ex)
                {
                    // On a read failure a placeholder text is stored instead, so the dialog below
                    // is still posted.
                    kotlinx.coroutines.e0_2.n = "PRIVACY POLICY NOT FOUND";
                }
                // The dialog is handed to the main thread with code 11 and the same "v1.3" key
                // used in the acceptance check.
                MainThread.post2(new DialogTask(activity, "v1.3",messageHandler, 11));
                return;
        }
    }
}

/*
 * One BiConsumer serves three callers, selected by mode, and each mode casts context and both
 * arguments to its own types. Mode 0 takes newline-separated URLs and a start flag and schedules a
 * refresh. Mode 1 turns a download error code into a message on the task or a toast. Any other
 * mode moves a photo viewer to a position. Arguments of the wrong type for the mode throw
 * ClassCastException.
 */
package app.dialog;

import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.soltevo.android.tdmpro.R;

import app.download.DownloadTask2;
import app.download.ErrorType2;
import photoviewer.PhotoActivity;
import download2.DownloadService;
import app.thread.MainThread;
import toast.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BiConsumer;

public final class ResultConsumer implements BiConsumer
{
    public final ContextWrapper context;
    public final int mode;

    public ResultConsumer(ContextWrapper context,int mode)
    {
        this.mode=mode;
        this.context=context;
    }

    @Override
    public final void accept(Object first, Object second)
    {
        switch(mode)
        {
            case 0:
                UrlGrabberActivity _this=(UrlGrabberActivity)context;
                String results = (String)first;
                Boolean start =(Boolean)second;
                try
                {
                    UrlGrabberActivity.lastError=null;
                    // The text is split on newlines into a fresh mutable list, e.g. "a\nb" gives
                    // [a, b]; an empty string yields one empty entry.
                    _this.urls = new ArrayList<String>(Arrays.asList(results.split("\n")));
                    // start becomes RefreshTask's flag, so true keeps existing results;
                    // reloadAllowed is passed as true and forceLoad as false.
                    MainThread.post2(new RefreshTask(_this, true,false,start));
                }
                catch (Exception ex)
                {
                    // A failure, such as null results, shows a toast with the exception message
                    // instead of refreshing.
                    String msg = _this.hostActivity.getResources().getString(R.string.failureGetUrl)+ ": " + ex.getMessage();
                    ToastHelper.makeToast(_this.hostActivity,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,Toast.LENGTH_SHORT, msg);
                }
                return;
            case 1:
                DownloadService service=(DownloadService)context;
                ErrorType2 error=(ErrorType2)first;
                DownloadTask2 task=(DownloadTask2)second;
                // InvalidFileSize reports the downloaded byte count, and PreallocationFailed names
                // the file and the settings category to change. Timeout sets the message on the
                // task itself rather than on its status.
                if ( error == ErrorType2.InvalidFileSize)
                    task.status.setErrorMessage(service.getString(R.string.invalidFileSize) + ": " + task.info.downloadedBytes);
                else if (error == ErrorType2.Timeout)
                    task.setErrorMessage(service.getString(R.string.TimeoutReachedFailedToReadData));
                else if (error == ErrorType2.PreallocationFailed)
                    task.status.setErrorMessage(task.request.fileName + ": "+ service.getString(R.string.couldNotPreallocateFile)
                            + ":\n" + service.getString(R.string.settings)+ "-> " + service.getString(R.string.filesPrefCat));
                else if (error == ErrorType2.NoNetwork)
                {
                String noNetDialogMessage = service.getString(R.string.NoNetworksAvailable) +
                        "," + service.getString(R.string.CheckSettings);
                // Only NoNetwork checks for a null task, falling back to a centered toast with the
                // same text.
                if (task != null)
                    task.status.setErrorMessage(noNetDialogMessage);
                else
                    ToastHelper.showCenterShort(service, service.getString(R.string.NoNetworksAvailable) + ", " +
                            service.getString(R.string.CheckSettings));
                }
                else if (error == ErrorType2.ResetDownloadFailed)
                    ToastHelper.showCenterLong(service, service.getString(R.string.failureResetDownload));
                // ResetDownloadFailed always shows a long toast; any other error value does
                // nothing.
                return;
            default:
                PhotoActivity activity=(PhotoActivity)context;
                View v=(View)first;
                Integer pos = (Integer)second;
                // A negative position is ignored; otherwise the viewer switches to that position
                // and reloads.
                if (pos >= 0)
                {
                    activity.position=pos;
                    activity.loadCurrent();
                }
                return;
        }
    }
}

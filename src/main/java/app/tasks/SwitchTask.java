/*
 * Runs one of several small UI and file jobs chosen by switchId. Its two inputs are untyped
 * objects whose meaning depends on the id, and each case casts p1 and p2 to the types it expects,
 * so a wrong pair fails with ClassCastException when the task runs.
 */
package app.tasks;

import android.content.Context;
import android.widget.Toast;

import app.settings2.PreferenceStore;
import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.downloads.DownloadViewHelper;
import photoviewer.PhotoActivity;
import app.prefs.PreferenceReader;
import app.thread.MainThread;
import app.ui.DownloadListRefresher;
import app.ui.QueueRunnable;
import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMMediaPlayerActivity;
import com.soltevo.android.tdmpro.main.TDMWebBrowserActivity;
import toast.ToastHelper;

import java.io.File;

public final class SwitchTask implements Runnable
{
	public final int switchId;
	public final Object p1;
	public final Object p2;

	public SwitchTask(Object first, Object second, int id)
	{
		switchId=id;
		p1=first;
		p2=second;
	}

	public final void run()
	{
		switch(this.switchId)
		{
			case 0:
			final TDMMediaPlayerActivity activity = (TDMMediaPlayerActivity)p1;
		   // Case 0 takes a media player activity and a download, and redraws that download's
		   // segment progress in the activity's view.
		   DownloadViewHelper.updateSegments((DownloadTask2)p2, activity.downloadProgress, true);
			break;

			case 1:
				final TDMWebBrowserActivity x = (TDMWebBrowserActivity)p1;
				final String homePage1 =(String)p2;
                final Context context1 = (Context)x;
				((PreferenceReader) PreferenceStore.prefs).editor.putString("homePagePref", homePage1);
				((PreferenceReader) PreferenceStore.prefs).save();
				ToastHelper.showCenterShort(context1, context1.getString(com.soltevo.android.tdmpro.R.string.HomepageSetTo)+": "+ homePage1);

				break;

			case 2:
				final String[] filesToDeleteArray = (String[])p1;
                final Context context2 = (Context)p2;
				boolean isAFailedFileDelete = false;
				try
				{
					for (int ii = 0; ii < filesToDeleteArray.length; ++ii)
					{
						final File fileToDelete = new File(filesToDeleteArray[ii]);
						if (fileToDelete.exists())
						{
							// Missing paths and directories are skipped, so only an existing file
							// that refuses deletion sets the failure flag.
							if (fileToDelete.isDirectory()) continue;
							try
							{
								// Catching NoSuchMethodError lets runtimes without setWritable
								// still attempt the delete.
								fileToDelete.setWritable(true);
							}
							catch (NoSuchMethodError e2)
							{}
							if (!fileToDelete.delete()) isAFailedFileDelete = true;
						}

					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					// An exception stops the loop early, but this still reports any failure
					// already recorded.
					if (isAFailedFileDelete)	ToastHelper.showCenterLong(context2, context2.getString(com.soltevo.android.tdmpro.R.string.someFilesNotDeleted));
				}
				break;
			case 3:
				//just show toast
				ToastHelper.makeToast((Context)p1, 17, Toast.LENGTH_LONG, (String)p2);
				break;
			case 4:
				final DownloadQueueManager.NotifyType notifyType = (DownloadQueueManager.NotifyType)p1;
				final DownloadQueueActivity tdmQueueActivity = (DownloadQueueActivity)DownloadQueueManager.uiState.activity;
				// With a live adapter, any notification except Full posts QueueRunnable 16 to the
				// main thread. A Full notification or a missing adapter runs DownloadListRefresher
				// on the activity's executor instead.
				if ((tdmQueueActivity.adapter!= null)&&(notifyType!= DownloadQueueManager.NotifyType.Full))
				{
					MainThread.post2(new QueueRunnable(tdmQueueActivity, 16));
				}
				else
				{
					tdmQueueActivity.executor.execute(new DownloadListRefresher(tdmQueueActivity, false,tdmQueueActivity.hostActivity));
				}
				break;

			default:
			// The default case takes a PhotoActivity and a path; the path only sets the label, and
			// the WebView loads the same asset for every file.
			final PhotoActivity pl = (PhotoActivity)p1;
			final String filePath = (String)p2;
			// first set text of textview
			pl.fileNameView.setText(filePath);
			// load url with webview
			pl.webView.loadUrl("file:///android_asset/imagedata.dat");
	        
			break;
		}

	}

}

package com.soltevo.android.td.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import app.download.DownloadTask2;
import app.download.DownloadUtils;
import app.file.ManagedFile;
import app.fileops.StorageFile;
import app.util2.DownloadManager;
import app.menu.BaseActivity;
import app.ui.MoverCancelListener;
import app.ui.MoverTaskRunnable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class TurboDownloadMoverActivity extends BaseActivity
{
	/**
	 * Static, so the task list and target survive across activity instances and must be filled
	 * before startMoves runs.
	 */
	public static ArrayList<DownloadTask2> pendingMoves = null;
	public ProgressBar sizeBar;
	public static String targetDirectory;
	public TextView titleText;
	public ProgressBar progressBar;
	public boolean cancelled = false;            // request to cancel
	public Thread thread = null;
	public int currentIndex = 0;
	public AlertDialog progressDialog;
	public boolean hasError;          // one of the files has failed to move
	public String title;
	public boolean completed;          // the completion dialog has been shown

	public String errorMessage = "";   // message
	public boolean skipped;
	public String skipMessages;
	public TextView counterText;

	// launch activity to move tasks to new directory
	public void onCreate(Bundle savedState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedState);
        // Startup work runs off the UI thread.
        asyncRunner.execute(new MoverTaskRunnable(this, 0));
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the result code from the directory picker; an empty or missing path leaves the
        // activity open without moving anything.
        if (resultCode == 10001) {      // target directory picked
			Bundle bundle = data.getExtras();
			String filePath = bundle.getString("currDir");      // got directory
			if ((filePath != null) && (!filePath.equals("")))
			{
				targetDirectory = filePath;
				startMoves();
			}
	    }
	    else if (requestCode == rename_replace_file_activity)
		{
	    	if (data != null)
                asyncRunner.execute(new androidx.browser.trusted.d_2(this, data, 22));     // chosen one of replace options
	    	else
	    		finish();
		}
		else
			finish();
    }

    private static final int rename_replace_file_activity = 10004;

    /** A granted document tree (content:) or a plain folder path. */
    public static StorageFile directoryFile(String directory) {
        if (directory.startsWith("content:"))
            return new StorageFile(DocumentFile.fromTreeUri(OkyApplication.instance.getApplicationContext(), Uri.parse(directory)));
        return new StorageFile(directory);
    }	// chosen rename replace in queue

    public static void appendMessage(TurboDownloadMoverActivity activity, String text) {
        activity.errorMessage = activity.errorMessage + text;
    }

    /**
     * Storage Access Framework files are moved through DocumentsContract, other files by rename; a
     * name already taken in the target folder, or a failed rename, throws and leaves the source
     * fields unchanged.
     */
    public static void moveFile(DownloadTask2 task, StorageFile sourceFile, StorageFile oldParentFile, StorageFile targetDirFile) throws FileNotFoundException {
        if (sourceFile.isSaf()) {
            Uri sourceUri = oldParentFile.getUri();
            Uri oldDirUri = sourceUri;
            Uri targetDirUri = targetDirFile.getUri();
            Uri uri = DocumentsContract.moveDocument(OkyApplication.instance.getContentResolver(), sourceFile.documentFile.getUri(), oldDirUri, targetDirUri);
            StorageFile uriFile = new StorageFile(uri.toString(), "r");
            // When the moved document resolves and the old reference no longer does, the task's
            // stored name is updated to the moved document's name.
            if (uriFile.exists()) {// Just to be Sure all ok
                if (!sourceFile.exists())   // file reference in task. So different path now
                    task.request.fileName = uriFile.getName();
            }
        }
        else {
            File targetFile = new File(targetDirFile.getAbsolutePath2(), sourceFile.getName());
            if (targetFile.exists())
                throw new FileNotFoundException("Another file exists, please rename");
            if (sourceFile.file.renameTo(targetFile)) {
                sourceFile.file = targetFile;
                sourceFile.path = targetFile.getPath();
            } else {
                throw new FileNotFoundException("Move failed");
            }
        }
    }

	// The moving runs in its own thread; progress controls are updated on the UI thread
	public final void startMoves()
	{
        // Nothing to move means no dialog is shown.
        if ((pendingMoves == null) || pendingMoves.isEmpty()) return;
        cancelled = false;

		// set message
		progressDialog  = new MaterialAlertDialogBuilder(hostActivity).create();
		progressDialog.setTitle(getString(R.string.MoveTo));
		String moverName=null;
		try {
			// Only used for the dialog message; any failure just leaves the message blank.
			ManagedFile targetDirectoryFile = DownloadManager.getFileSystem().newFile(targetDirectory);
			moverName = targetDirectoryFile.getPath2();
            targetDirectoryFile.close();
		} catch(Exception e){}
		// set target directory name
		if ( moverName != null)
			progressDialog.setMessage(moverName);

		titleText = new TextView(hostActivity);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.END);   // set ellipses at end
		titleText.setText("");

		sizeBar = new  ProgressBar(hostActivity, null, android.R.attr.progressBarStyleHorizontal);
		sizeBar.setIndeterminate(false);
		sizeBar.setMax(100); // its a percentage
		progressBar = new  ProgressBar(hostActivity, null, android.R.attr.progressBarStyleHorizontal);
		// The overall bar counts files, one step per pending task, while the file bar is a 0 to
		// 100 percentage.
		progressBar.setMax(pendingMoves.size());

		counterText = new TextView(hostActivity);
		counterText.setText("");
		counterText.setGravity(Gravity.RIGHT);

		LinearLayout layout = new LinearLayout(hostActivity);
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(40, 0, 40, 0);

		layout.addView(titleText);
		layout.addView(sizeBar);
		layout.addView(progressBar);
		layout.addView(counterText);
		LinearLayout container = new LinearLayout(hostActivity);
		container.addView(layout, params);
		progressDialog.setView(container);

		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new MoverCancelListener(this));
		// Only the Cancel button dismisses the dialog, so the cancel flag is always set through
		// the listener.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		currentIndex = 0;
        // Starts the UI progress updater, which reads currentIndex and currentFileName written by
        // the mover thread.
        asyncRunner.execute(new MoverTaskRunnable(this, 2));

		thread = new Thread(new Runnable() {
			public void run() {
				// Cancellation is checked once per file, so a move already in progress finishes
				// before the loop exits.
				int index = 0;
				while (true)
				{
					if (index >= pendingMoves.size())
						break;
					if (cancelled) {    //cancel flag
						return;
					}
					final DownloadTask2 pendingJob = pendingMoves.get(index);
					if (pendingJob == null) {
						// Null entries still advance the counter so the overall progress can reach
						// its maximum.
						currentIndex = index + 1;        // counter should always be incremented
						index++;
						continue;
					}

					String fileName = pendingJob.request.fileName;
					String currentPath = pendingJob.request.directory;
					title = fileName;

					StorageFile oldFile = null;
					StorageFile newFile = null;
					// Stays true until moveFile returns, so a failure before then deletes the
					// partly created target.
					boolean moveIncomplete = true;		// the new file is deleted on failure until the move is done
					try {
						if (currentPath.equals(targetDirectory)) {
							// skipMessages starts as null, so the first skip adds the text "null"
							// before its message.
							skipMessages += ("\n" + fileName + ": Same Directory");
						} else {
							StorageFile oldParentFile = directoryFile(pendingJob.request.directory);

							oldFile = new StorageFile(oldParentFile.path, pendingJob.request.fileName, "r");

							String newFileName = pendingJob.request.fileName;
							newFile = new StorageFile(targetDirectory, newFileName, "rw");
							if (newFile.exists())
							{
								// An existing name in the target directory is replaced with a
								// unique name before the move.
								newFileName = DownloadUtils.uniqueFileName(targetDirectory, newFileName);
								newFile.close();
								newFile = new StorageFile(targetDirectory, newFileName, "rw");
							}

							// Now MOVE File
							if (!oldFile.exists()) {
								hasError = true;
								appendMessage(TurboDownloadMoverActivity.this, "\n" + fileName + ": File does not exist");
							} else if (newFile.exists()) {
								hasError = true;
								appendMessage(TurboDownloadMoverActivity.this, "\n" + fileName + ": Another file exists, please rename");
							} else {
								// The document is moved under its original name, while the task
								// store is given newFileName.
								moveFile(pendingJob, oldFile, oldParentFile, directoryFile(targetDirectory));
								moveIncomplete = false;
								// a plain file now points at its new place, so only a document is removed
								if (oldFile.isSaf())
									oldFile.delete();
								// The name is stored before the directory so the task never points
								// at the new directory with a stale name.
								DownloadManager.getInstance().updateFileName(pendingJob, newFileName, false);
								// now must update the directory after it is completed
								DownloadManager.getInstance().updateDirectory(pendingJob, targetDirectory);
							}
						}
					}
					catch (Exception e)
					{
						hasError = true;
						appendMessage(TurboDownloadMoverActivity.this, "\n" + fileName + ": " + e.getMessage());
						// On any error the task's original directory and name are written back.
						DownloadManager.getInstance().updateDirectory(pendingJob, currentPath); // change path back
						DownloadManager.getInstance().updateFileName(pendingJob, fileName, false);
						if (moveIncomplete && newFile != null)
							newFile.delete();
					}
					finally {
						try  {
							if (oldFile != null) oldFile.close();
							if (newFile != null) newFile.close();
						} catch (Exception e) {   }
					}
					currentIndex = index + 1;
					index++;
				}
				// Set on normal completion too, so the UI updater can tell the thread has
				// finished.
				cancelled = true;
			}
		});
		thread.start();
	}
}

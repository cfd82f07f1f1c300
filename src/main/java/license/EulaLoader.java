/*
 * Shows the licence text in a dialog on the main thread. On first run, a key stored through
 * FirstRunChecker suppresses the dialog once the licence has been accepted. Otherwise the dialog
 * offers OK and cancel, and it cannot be dismissed any other way. In later views it offers OK
 * alone.
 */
package license;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.soltevo.android.tdmpro.R;

import app.file.FileUtils;
import app.prefs.FirstRunChecker;
import app.thread.MainThread;
import app.util2.DownloadManagerKt;
import eula.Eula;
import kotlinx.coroutines.e0_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EULA and shows it. At first start the user must accept it to go on: accepting
 * remembers it and hands on to the privacy notice (message 10), declining closes the screen.
 */
public final class EulaLoader
{
	static final String ACCEPTED_KEY = "eulaAccepted";

	public static String loadEula(Context context) throws IOException
	{
		// The raw resource stream is closed by try-with-resources, even when reading fails.
		try (InputStream is = context.getResources().openRawResource(Eula.EULA_RES_ID)) {
			return new String(FileUtils.readBytes(is, 0), "UTF-8");
		}
	}

	public static void showEula(final Activity activity, final Handler handler, final boolean firstRun)
	{
		// Only the first-run view is skipped after acceptance; a later view always shows the
		// dialog.
		if (firstRun && FirstRunChecker.isAccepted(activity, ACCEPTED_KEY)) {
			return;
		}
		MainThread.post2(new Runnable() {
			@Override
			public void run() {
				// A screen that is already closing gets no dialog.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.license))
						.setMessage(e0_2.m);
				if (firstRun) {
					builder.setCancelable(false)
							.setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
								// Acceptance is recorded before the privacy step is sent, so a
								// later first-run call returns at once.
								FirstRunChecker.markChecked(activity, ACCEPTED_KEY);
								// With a null handler, accepting only records the choice.
								if (handler != null) {
									DownloadManagerKt.sendMessageType(10, handler);
								}
							})
							.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> activity.finish());
				} else {
					builder.setPositiveButton(activity.getString(R.string.ok), null);
				}
				builder.show();
			}
		});
	}
}

package app.message;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.dialog2.DialogHelper;

/**
 * The message a screen's handler shows for message type 9: a title and a body in a dialog.
 */
public final class MessageDialog
{
	/**
	 * Runs on the handler's (main) thread. The tag and package name only mark the log line;
	 * nothing is shown when the screen is already gone.
	 */
	public static void showMessage(String title, String body, Activity activity, String tag, String pkg, Handler handler)
	{
		// Logged even when the dialog is skipped.
		Log.i(tag, pkg + ": " + title);
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Any Activity that is no FragmentActivity throws ClassCastException here.
		DialogHelper.showMessageDialog(title, body, (FragmentActivity) activity);
	}
}

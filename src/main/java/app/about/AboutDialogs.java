package app.about;

import android.app.Activity;
import android.os.Handler;

import app.dialog.ActionTask;

/**
 * The privacy notice: ActionTask reads the policy in the chosen language off the main thread
 * and shows it.
 */
public final class AboutDialogs
{
	public static void showAboutDialog(Activity activity, Handler handler)
	{
		// Each call starts a new thread, and the handler is passed along with the activity to the
		// task.
		new Thread(new ActionTask(activity, handler, false, 4)).start();
	}
}

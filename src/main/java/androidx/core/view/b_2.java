package androidx.core.view;

import android.app.Application;
import android.view.WindowManager;

/**
 * Calls of API 28 and up, kept apart from callers that check the version before calling.
 */
public final class b_2
{
	/** The name of the running process. */
	public static String l()
	{
		// Application.getProcessName exists only from API 28, so callers check the version first.
		return Application.getProcessName();
	}

	/** How the window is laid out around a display cutout. */
	public static void t(WindowManager.LayoutParams attributes, int mode)
	{
		// layoutInDisplayCutoutMode exists only from API 28.
		attributes.layoutInDisplayCutoutMode = mode;
	}
}

package app.preferences;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.soltevo.android.utils.activity.OkyApplication;

import kotlinx.coroutines.e0_2;

/**
 * The display and notification settings, read from the default shared preferences under the keys
 * the settings screens write.
 */
public final class Preferences
{
	static SharedPreferences prefs()
	{
		// Reads through the application instance, so callers need no Context.
		return PreferenceManager.getDefaultSharedPreferences(OkyApplication.instance);
	}

	static int getInt(String key, String defValue)
	{
		// List preferences store strings, so the value is parsed; one that is no integer throws
		// NumberFormatException.
		return Integer.parseInt(prefs().getString(key, defValue));
	}

	public static boolean isThumbnailsEnabled()
	{
		return prefs().getBoolean("enableThumbnailsPref", true);
	}

	/** Icon size, 1 (smallest) to 5. */
	public static int getIconSizeOption()
	{
		return getInt("iconSizePref", "3");
	}

	/** Thumbnail quality, 1 to 3. */
	public static int getRetryMode()
	{
		return getInt("thumbnailQualityPref", "2");
	}

	public static boolean isNotifyStarted()
	{
		return prefs().getBoolean("notificationStartedPref", true);
	}

	public static boolean isNotifyFinished()
	{
		return prefs().getBoolean("notificationCompletedPref", true);
	}

	public static boolean isNotifyFailed()
	{
		return prefs().getBoolean("notificationFailedPref", true);
	}

	/** Notification visibility on the lock screen: 1 private, 2 public, 3 secret. */
	public static int getNotifLockscreenVisibility()
	{
		return getInt("notifLockscreenVisibilityPref", "1");
	}

	public static boolean hasStorageAccess()
	{
		return prefs().getBoolean("enableSDCardAccessApiPref", e0_2.w);
	}
}

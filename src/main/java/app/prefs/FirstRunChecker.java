package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Remembers, in the default shared preferences, which first-run steps, version notices and
 * one-time prompts have been passed.
 */
public final class FirstRunChecker
{
	/**
	 * Guards only the writes and checkVersion of this class.
	 */
	public static final Object lock = new Object();

	static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	static boolean isSet(Context context, String key)
	{
		return prefs(context).getBoolean(key, false);
	}

	static void set(Context context, String key)
	{
		synchronized (lock) {
			// commit writes to disk before returning, so a mark survives the process ending right
			// after.
			prefs(context).edit().putBoolean(key, true).commit();
		}
	}

	/** True while the first-run step under this key has not been marked. */
	public static boolean isChecked(Context context, String key)
	{
		return !isSet(context, key);
	}

	public static void markChecked(Context context, String key)
	{
		set(context, key);
	}

	/** True the first time a version tag is seen; the tag is then remembered. */
	public static boolean checkVersion(Context context, String version)
	{
		// The check and the mark happen under one lock, so two callers can never both get true for
		// the same tag.
		synchronized (lock) {
			if (isSet(context, version)) {
				return false;
			}
			set(context, version);
			return true;
		}
	}

	/** True once for this key: the first call marks it. */
	public static boolean isFirstRun(Context context, String key)
	{
		// Version tags and first-run keys share one key space in the preferences.
		return checkVersion(context, key);
	}

	/** True until markShown is called for this key. */
	public static boolean isFirstTime(Context context, String key)
	{
		return !isSet(context, key);
	}

	public static void markShown(Context context, String key)
	{
		set(context, key);
	}

	/** True once the version tag has been seen, that is its first start is past. */
	public static boolean isAccepted(Context context, String version)
	{
		// Set by checkVersion or isFirstRun, so it is false before either has run for this tag.
		return isSet(context, version);
	}

	/** True until the user turns the prompt under this key off. */
	public static boolean shouldPrompt(Context context, String key)
	{
		return !isSet(context, key);
	}

	public static void disablePrompt(Context context, String key)
	{
		set(context, key);
	}
}

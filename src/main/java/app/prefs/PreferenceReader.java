/*
 * Wraps the default shared preferences of the application instance: the getters read straight from
 * them, while one editor made in the constructor gathers changes that save() or commit() write
 * out.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.soltevo.android.utils.activity.OkyApplication;

import app.store.PrefStore;

/**
 * The app's default shared preferences, read and written through one editor.
 */
public class PreferenceReader implements PrefStore
{
	public final SharedPreferences prefs;
	public final SharedPreferences preferences;
	public final SharedPreferences.Editor editor;

	public PreferenceReader()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(OkyApplication.instance);
		preferences = prefs;
		editor = prefs.edit();
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		return prefs.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}

	/**
	 * Writes in the background, while commit() does the same write on the calling thread and waits
	 * for it.
	 */
	public void save()
	{
		editor.apply();
	}

	public void commit()
	{
		editor.commit();
	}
}

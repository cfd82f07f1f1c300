/*
 * Preference screen for the browser settings. onCreatePreferences inflates the preferences from
 * XML and attaches PreferenceClearClickListener actions 0, 1 and 2 to the history, cache and
 * cookie clearing entries when present. It then asks the activity to updateSettings. onResume
 * registers preferenceListener on the default shared preferences, and that listener forwards each
 * changed key to the activity's onSettingChanged on execThread. The fragment's own
 * onSharedPreferenceChanged is left empty.
 */
package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.prefs.FirstRunChecker;
import app.menu.MenuFragment;

import com.soltevo.android.tdmpro.R;

// klass: SettingsFragment
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * SharedPreferences keeps registered listeners only weakly, so holding this one in a field
     * keeps it alive for as long as the fragment exists.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            final SettingsActivity settingsActivity = getSettingsActivity();
            // getActivity returns null once the fragment is detached; the change is then dropped.
            if (settingsActivity == null) return;
            settingsActivity.execThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The activity captured when the change arrived is used, so the task
                            // does not depend on the fragment still being attached.
                            settingsActivity.onSettingChanged(key);
                        }
                    }
            );
        }
    };

    public static final int SETTINGS_ID = 0;


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_webbrowser, rootKey);
        MenuFragment.resetIconSpacing(this);
        Preference preference1 = this.findPreference("clearWebHistoryPref");

        // A preference missing from the XML simply gets no handler instead of causing a
        // NullPointerException.
        if (preference1 != null) {
            preference1.setOnPreferenceClickListener(new PreferenceClearClickListener(this, 0));
        }

        Preference preference2 = this.findPreference("clearCachePref");

        if (preference2 != null) {
            preference2.setOnPreferenceClickListener(new PreferenceClearClickListener(this, 1));
        }

        Preference preference3 = this.findPreference("clearCookiesPref");

        if (preference3 != null) {
            preference3.setOnPreferenceClickListener(new PreferenceClearClickListener(this, 2));
        }

        // Runs after the click handlers are attached, with the fragment already tied to its
        // activity.
        getSettingsActivity().updateSettings();


    }



    @Override
    public final void onResume() {
        super.onResume();

        SettingsActivity settingsActivity = getSettingsActivity();
        Object obj = FirstRunChecker.lock;

        if (PreferenceManager.getDefaultSharedPreferences(settingsActivity) != null) {
            // This listener field is registered, not the fragment itself, so the empty override
            // below never receives these changes.
            PreferenceManager.getDefaultSharedPreferences(getSettingsActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    public final SettingsActivity getSettingsActivity() {
        // Returns null while detached, and throws ClassCastException if the host activity is not a
        // SettingsActivity.
        return (SettingsActivity)getActivity();
    }


} // SettingsFragment

/*
 * Shows the top-level settings screen and opens each category in its own activity. Creating the
 * preferences loads the main XML and marks the history, queue and URL grabber screens for refresh.
 * It then lets the host SettingsActivity2 add the categories, remove the debug one and queue the
 * keep-screen-on check on its executor. The host must be a SettingsActivity2, since every host
 * call casts to it.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.soltevo.android.tdmpro.R;

import app.dialog.UrlGrabberActivity;
import app.menu.MenuFragment;
import com.soltevo.android.td.main.DownloadQueueActivity;
import com.soltevo.android.td.main.HistoryActivity;

public class SettingsFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int mainXmlRes = R.xml.settings_main;


    /**
     * Binds a click on the category preference so that it starts the activity class the host picks
     * for that category's XML. The XML id is passed under "xml_res" and the key under "prefcat". A
     * key with no matching preference binds nothing.
     */
    public final void bindCategoryClick(final String categoryKey) {
        Preference pref = findPreference(categoryKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    int xmlRes = getCategoryXml(categoryKey);



                    Class<?> target = ((SettingsActivity2)getActivity()).getActivityClass(xmlRes);

                    Intent prefsIntent = new Intent(getActivity().getBaseContext(), target);

                    // attach the xml id as an extra
                    Bundle args = new Bundle();
                    args.putInt("xml_res", xmlRes);

                    args.putString("prefcat", categoryKey);

                    prefsIntent.putExtras(args);

                    getActivity().startActivity(prefsIntent);

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Maps a category key to its settings XML by exact, case-sensitive match; for example,
     * "networkPrefCat" gives settings_network. Any unknown key returns 0, which bindCategoryClick
     * still hands to the host and puts in the intent.
     */
    public int getCategoryXml(String categoryKey)
    {
        int xmlRes = 0;
        if (categoryKey.equals("speedOptPrefCat")) {
            xmlRes = R.xml.settings_speedopt;
        } else if (categoryKey.equals("networkPrefCat")) {
            xmlRes = R.xml.settings_network;
        } else if (categoryKey.equals("backgroundPrefCat")) {
            xmlRes = R.xml.settings_background;
        } else if (categoryKey.equals("autoRetryPrefCat")) {
            xmlRes = R.xml.settings_autoretry;
        } else if (categoryKey.equals("userInterfaceCatPref")) {
            xmlRes = R.xml.settings_userinterface;
        } else if (categoryKey.equals("thumbnailsPrefCat")) {
            xmlRes = R.xml.settings_thumbnails;
        } else if (categoryKey.equals("webpagePrefCat")) {
            xmlRes = R.xml.settings_searchwebpages;
        } else if (categoryKey.equals("notificationsPrefCat")) {
            xmlRes = R.xml.settings_notifications;
        } else if (categoryKey.equals("filesPrefCat")) {
            xmlRes = R.xml.settings_file;
        } else if (categoryKey.equals("servicePrefCat")) {
            xmlRes = R.xml.settings_service;
        } else if (categoryKey.equals("debugPrefCat")) {
            xmlRes = R.xml.settings_debug;
        }


        return xmlRes;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(mainXmlRes,rootKey);

        MenuFragment.resetIconSpacing(this);

        // These flags are set on every creation of this screen, whether or not any value later
        // changes.
        HistoryActivity.needsRefresh=true;
        DownloadQueueActivity.needsRestart=true;
        UrlGrabberActivity.refreshOnResume=true;

        ((SettingsActivity2)getActivity()).addPreferenceCategories();
        ((SettingsActivity2)getActivity()).removeDebugCategory();
        ((SettingsActivity2)getActivity()).executor.post(new KeepScreenOnTask(this));


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    }

}

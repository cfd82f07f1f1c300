/*
 * Hosts the settings screen. onCreate places a SettingsFragment, made by the overridable
 * createPreferences, into R.id.content and keeps it in preferences, which the other methods then
 * query. The result code 1001 is set at creation, so a caller receives it unless it is changed
 * later.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.soltevo.android.tdmpro.R;

import app.util.UtilBase;
import androidx.appcompat.app.AppCompatActivity;
import registry.ActivityRegistry;

public class SettingsActivity2 extends AppCompatActivity {
    public SettingsFragment createPreferences() { return new SettingsFragment(); }
    /**
     * preferences must already be set by onCreate. Each listed category key is bound for clicks in
     * the order shown.
     */
    public void addPreferenceCategories() { preferences.bindCategoryClick("speedOptPrefCat");
    preferences.bindCategoryClick("networkPrefCat");
    preferences.bindCategoryClick("backgroundPrefCat");
    preferences.bindCategoryClick("autoRetryPrefCat");
    preferences.bindCategoryClick("webbrowserPrefCat");
    preferences.bindCategoryClick("userInterfaceCatPref");
    preferences.bindCategoryClick("thumbnailsPrefCat");
    preferences.bindCategoryClick("webpagePrefCat");
    preferences.bindCategoryClick("notificationsPrefCat");
    preferences.bindCategoryClick("filesPrefCat");
    preferences.bindCategoryClick("servicePrefCat");
    Class<?> mainActivity = ActivityRegistry.mainActivity; }
    /**
     * super.onCreate gets null rather than bundle, so saved state is not passed up and a fresh
     * fragment replaces any earlier one.
     */
    @Override public void onCreate(Bundle bundle) { super.onCreate(null);
    setContentView(R.layout.settings_main);
    setResult(1001, new Intent());
    FragmentManager fmanager = getSupportFragmentManager();
    FragmentTransaction ftransaction = fmanager.beginTransaction();
    preferences = createPreferences();
    ftransaction.replace(R.id.content, preferences);
    ftransaction.commit(); }
    /**
     * The debug category is removed only when both it and its parent category exist, so a missing
     * key is silently ignored.
     */
    public void removeDebugCategory() { Class<?> mainActivity = ActivityRegistry.mainActivity; PreferenceCategory category = (PreferenceCategory)preferences.findPreference("settinsCategoriesPrefCat"); Preference pref = preferences.findPreference("debugPrefCat"); if(category != null && pref != null) category.removePreference(pref); }
    public SettingsFragment preferences;
    /**
     * position is ignored, and every position maps to the same settings activity class.
     */
    public Class<?> getActivityClass(int position) { return ActivityRegistry.settingsActivity; }
    public final UtilBase.NamedExecutor executor = new UtilBase.NamedExecutor(1, "SettingsMainExec");
}

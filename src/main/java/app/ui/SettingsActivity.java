/*
 * Base settings screen that builds a NetworkSettingsFragment from launch extras and routes picker
 * results to a background executor. onCreate reads the preference XML id and the showDir flag,
 * inflates the layout, sets result 1001 and installs the fragment in a static field.
 * onActivityResult submits a directory or document-tree result to the executor, then refreshes
 * summaries. Because preferenceFragment is static, the background DirectoryUpdateRunnable reaches
 * the most recently created fragment.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.AppCompatActivity;
import app.settings.Settings2;
import app.util.UtilBase;
import com.soltevo.android.tdmpro.R;

/**
 * Activity which hosts the settings screen.
 */
public abstract class SettingsActivity extends AppCompatActivity {

    public final UtilBase.NamedExecutor executor =
            new UtilBase.NamedExecutor(1, "SettingsExec");

    @Override
    public final void onActivityResult(int reqCode, int resCode, Intent intent) {

        super.onActivityResult(reqCode, resCode, intent);

        if (resCode == 10001) {
            // Run in background thread
            executor.submitTask(new DirectoryUpdateRunnable(intent));
        } else if (reqCode == 10004 && intent != null) {
            // SAF result
            executor.submitTask(
                    new androidx.browser.trusted.d_2(
                            this,
                            intent,
                            28
                    )
            );
        }

        // Summaries refresh on every result, including ones matching neither branch, before any
        // submitted task has finished.
        preferenceFragment.updateSummaries();
    }

    public static final class DirectoryUpdateRunnable implements Runnable {

        public final Intent intent;

        public DirectoryUpdateRunnable(Intent intent) {
            this.intent = intent;
        }

        /**
         * The folder is saved, and the fragment asked to reload, only when the bundle carries a
         * non-empty currDir; a missing or empty value changes nothing.
         */
        @Override
        public final void run() {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String currDir = bundle.getString("currDir");
                if (currDir != null && !currDir.equals("")) {
                    Settings2.setLastDir(currDir);
                    preferenceFragment.requestReload();
                }
            }
        }
    }

    public int xmlResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean network = false;

        Intent result = new Intent();

        Bundle extras;
        Intent parentIntent = getIntent();
        extras = parentIntent.getExtras();

        boolean changeDir = false;

        // Launch extras take priority over saved state. From saved state only xml_res is used, and
        // showDir keeps its false default.
        if (extras != null) {
            xmlResId = extras.getInt("xml_res");
            String cat = extras.getString("prefcat");
            changeDir = extras.getBoolean("showDir");
            network = extras.getBoolean("showNet");
        } else if (savedInstanceState != null) {
            xmlResId = savedInstanceState.getInt("xml_res");
            String cat = savedInstanceState.getString("prefcat");
        }

        // super.onCreate gets null, so saved fragments are not restored and the replace below
        // installs a fresh fragment each time.
        super.onCreate(null);
        setContentView(R.layout.settings_main);
        setResult(1001, result);
        preferenceFragment = new NetworkSettingsFragment(changeDir, xmlResId);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, preferenceFragment)
                .commit();
    }

    public abstract void refreshPreferences();

    public abstract void setCurrentDirectory(String folder);

    public abstract void updateSummary();

    public static NetworkSettingsFragment preferenceFragment;

    public abstract void onSettingsLoaded();

    public abstract void onSettingsSaved();

    public abstract void showSettingsDialog();

    public abstract void addPreference(PreferenceFragmentCompat fragment, int category, String category2);
}

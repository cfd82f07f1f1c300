/*
 * Base settings screen. onCreate inflates the settings layout and places a new SettingsFragment in
 * the content container, keeping a reference to it. Subclasses supply the four settings hooks. The
 * fragment calls onSettingChanged as a task on execThread, so subclasses handle changes off the
 * main thread.
 */
package app.browser;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import app.util.UtilBase;

import com.soltevo.android.tdmpro.R;

// klass: SettingsActivity
public abstract class SettingsActivity extends AppCompatActivity {

    public static final int SETTINGS_ID = 0;

    public SettingsFragment settingsFragment;

    /**
     * Executor for setting-change tasks submitted by SettingsFragment's listener.
     */
    public final UtilBase.NamedExecutor execThread = new UtilBase.NamedExecutor(1, "TurboSettingsExec");


    public abstract void onSettingChanged(String key);
    public abstract void applySettings();
    public abstract void updateSettings();
    public abstract void refreshSettings();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_main);
        // A new fragment replaces whatever the container holds each time onCreate runs.
        this.settingsFragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, this.settingsFragment)
                .commit();
    }

} // SettingsActivity

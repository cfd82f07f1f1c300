/*
 * Download prompt activity that points its picker intent to the registered settings activity and
 * stores the prompt preference. It sets hostActivity and initializes the app before the
 * superclass's onCreate.
 */
package com.soltevo.android.tdmpro.main;

import android.content.Intent;
import android.os.Bundle;

import app.init.AppInitializer;
import app.settings.Settings2;
import app.ui.DownloadPromptActivity;

import app.prefs.PreferenceReader;

import registry.ActivityRegistry;

public class TDMDownloadPromptActivity extends DownloadPromptActivity {
    @Override
    public Intent createPickerIntent() {

        return new Intent(getBaseContext(), ActivityRegistry.settingsMainActivity);
    }

    /**
     * promptPref is stored as the inverse of checked, so a checked box turns the prompt off. The
     * value is saved at once.
     */
    @Override
    public void onPromptShown(boolean checked) {
        ((PreferenceReader) Settings2.settings).editor.putBoolean("promptPref", !checked);
        ((PreferenceReader) Settings2.settings).save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hostActivity = this;
        AppInitializer.init(this);
        super.onCreate(savedInstanceState);
    }

}

/*
 * Photo viewer activity whose loading is governed by enablePhotoStripPref (default false). It
 * shares one lazily created image loader, held in IconHelper.blankIcon, with the rest of the app.
 */
package com.soltevo.android.tdmpro.main;

import android.os.Bundle;

import app.settings.Settings2;

import com.soltevo.android.tdmpro.R;

import app.prefs.PreferenceReader;

import icons.IconHelper;

import app.thumbnail.ImageLoader;

import config.AppConfig;

import photoviewer.PhotoActivity;

public class TDMImageViewerActivity
        extends PhotoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isLoadable() {
        boolean isEnabled = AppConfig.enabled;
        return ((PreferenceReader) Settings2.settings).getBoolean("enablePhotoStripPref", false);
    }

    @Override
    public ImageLoader createDecoder() {
        // The loader is created once with the blank file drawable and reused after that. The
        // application's trimCaches and the settings cache clear both delete its cache files.
        if (IconHelper.blankIcon == null)
            IconHelper.blankIcon = new ImageLoader(R.drawable.blank_file);
        return IconHelper.blankIcon;

    }
}

/*
 * Directory file manager screen that registers itself as the shared base activity and applies the
 * theme before the inherited setup runs.
 */
package com.soltevo.android.tdmpro.file;

import android.os.Bundle;

import dirmanager.FileManagerBaseActivity;

import theme.ThemeApplier;

/**
 *  Directory file manager activity
 *
 */

public class TDMProDirectoryFileManagerActivity extends FileManagerBaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base setup can already use this instance.
        baseActivity = this;
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Concrete file browser activity. Before the superclass's onCreate runs, it records itself as
 * hostActivity and runs the app initializer, so both are in place while the superclass sets up.
 */
package com.soltevo.android.tdmpro.main;

import android.os.Bundle;

import app.init.AppInitializer;
import downloads.ui.FileBrowserActivity;

public class TDMDirectoryFileManagerActivity extends FileBrowserActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hostActivity = this;
        AppInitializer.init(this);
        super.onCreate(savedInstanceState);
    }
}

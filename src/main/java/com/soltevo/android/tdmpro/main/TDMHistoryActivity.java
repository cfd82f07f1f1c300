/*
 * Download history screen built on OpenPlayerAction. It initializes the app and sets hostActivity
 * before the superclass's onCreate, and it starts the layout in the None category. On resume it
 * marks navigation entry 2 as checked and runs the rate prompt check.
 */
package com.soltevo.android.tdmpro.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.download.ui.DownloadUi;
import app.init.AppInitializer;
import app.tasks.OpenPlayerAction;
import app.ui2.FileActions;

import com.soltevo.android.td.main.HistoryActivity;

import registry.ActivityRegistry;

public class TDMHistoryActivity
        extends OpenPlayerAction {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.init(this);
        this.hostActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init() {
        // In the None category rows are shown in the list view, and a tap opens the item's context
        // menu, as ItemClickListener and ListRefreshTask handle it.
        HistoryActivity.FileCategory category = HistoryActivity.FileCategory.None;
        this.initLayout(category);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DownloadUi.handleNavigationItem(this, item);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DownloadUi.setNavigationItemChecked(this,2);
        FileActions.checkRatePrompt(this.hostActivity);
    }

    public Intent createSettingsIntent() {
        return new Intent(hostActivity.getBaseContext(), ActivityRegistry.mainActivity);
    }

}

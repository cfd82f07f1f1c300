/*
 * Downloads history screen: it applies the theme, inspects the launching intent, and registers
 * itself as the base activity before the inherited setup runs. On each resume it highlights
 * navigation item 2 and reapplies settings. The list is set up without sorting.
 */
package com.soltevo.android.tdmpro.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import constants.AppConstants;

import historybase.HistoryBaseActivity;

import menu.MenuHelper;

import settings.SettingsHelper;

import sorting.SortOptions;

import theme.ThemeApplier;

/**
 *  Activity for downloads history management
 *
 */
public class TDMProHistoryActivity extends HistoryBaseActivity {

    public final void checkReferer(Intent intent )
    {
        if ((intent != null) && ((intent.getCategories() == null) || !intent.getCategories().contains("android.intent.category.LAUNCHER"))) {
            @SuppressWarnings("unchecked")
            Class <Activity> referer = (Class<Activity>) intent.getSerializableExtra("refererActivity");
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before checkReferer here, the reverse of the get-URL screen, but
        // both run ahead of super.onCreate.
        ThemeApplier.applyTheme(this);
        checkReferer(getIntent());
        baseActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        checkReferer(intent);
        super.onNewIntent(intent);
    }


    @Override
    public final void  onResume(){
        super.onResume();
        MenuHelper.selectNavItem(this, 2);
        // Runs on every resume, so settings changed elsewhere take effect when this screen returns
        // to the foreground.
        SettingsHelper.apply(baseActivity);
    }

    @Override
    public final void  init(){
        // SortMode.None keeps history entries in the order the list setup receives them.
        setupList(this,SortOptions.SortMode.None);
    }

    @Override
    public final void  onPause(){
        super.onPause();
    }

    @Override
    public final Intent  getHistoryIntent(){
        return new Intent(baseActivity.getBaseContext(), AppConstants.historyIntentTarget);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        MenuHelper.handleNavigation(this, item, AppConstants.historyScreen);
        return true;
    }

}

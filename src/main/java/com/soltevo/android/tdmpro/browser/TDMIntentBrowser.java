/*
 * Short-lived activity that turns an incoming view or share intent into a launch of the configured
 * browser activity. It leaves the URL to open in BaseWebBrowser.pendingUrl, where the browser
 * picks it up. onCreate applies the theme, routes the intent once and then finishes, so this
 * screen closes right away.
 */
package com.soltevo.android.tdmpro.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import config.AppConfig;

import theme.ThemeApplier;

import webui.BaseWebBrowser;

/**
 * Class to process incoming intents.
 */
public class TDMIntentBrowser extends Activity {

        // Lock object guarding updates of the pending URL.
        public final Object lock = new Object();

        public final void routeIntent() {

            Intent inputIntent = getIntent();
            Uri data = getIntent().getData();
            Bundle bundle = inputIntent.getExtras();

        // With data present, it is forwarded as ACTION_VIEW on the browser activity; otherwise the
        // browser is simply opened.
        Intent finalIntent = null ;
        if (data != null) {
            finalIntent = new Intent(Intent.ACTION_VIEW, data, this, AppConfig.browserActivity);
        } else
            finalIntent = new Intent(this, AppConfig.browserActivity);

        if (bundle != null) {
            // Extras are forwarded only when they lack fromExternal. They are tagged true first,
            // which also makes the fromExternal check below pass for them.
            if (!bundle.containsKey("fromExternal")) {
                bundle.putBoolean("fromExternal", true);
                finalIntent.putExtras(bundle);
            }
        }

        // synchronized block
        synchronized (lock) {
            // The pending URL is chosen in this order: the intent data, then the url extra, then
            // the shared text.
            if (data != null) {
                String myData = data.toString();
                BaseWebBrowser.pendingUrl = myData;
            } else if (bundle != null) {
                if (bundle.getBoolean("fromExternal")) {
                    String bundleUrl = bundle.getString("url");
                    BaseWebBrowser.pendingUrl = bundleUrl;
                    // Example: a share intent carrying only EXTRA_TEXT gets fromExternal set above
                    // and has no url extra, so its text becomes the pending URL. Extras whose
                    // fromExternal is false leave pendingUrl as it was.
                    if (bundleUrl == null || bundleUrl.equals("")) {
                        // fall back to the shared text
                        String extraValue = bundle.getString(Intent.EXTRA_TEXT);
                        BaseWebBrowser.pendingUrl = extraValue;
                    } // if
                } // if
            } else
                BaseWebBrowser.pendingUrl = null;

        } // synchronized

        // Launch browser activity
        startActivity(finalIntent);

    } // routeIntent

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        // Launch the browser activity for the incoming intent
        routeIntent();

        finish();
    }

    @Override
    public final void onNewIntent(Intent intent) { routeIntent(); }

} // TDMIntentBrowser

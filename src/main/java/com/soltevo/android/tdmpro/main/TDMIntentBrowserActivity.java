/*
 * Forwarding activity that passes an incoming intent on to the registered web browser activity and
 * then finishes. The URL to open is left in AppContext.pendingUrl: the intent's data URI if there
 * is one, otherwise the url or EXTRA_TEXT extra of intents marked fromExternal.
 */
package com.soltevo.android.tdmpro.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.browser3.AppContext;

import app.init.AppInitializer;

import registry.ActivityRegistry;

public class TDMIntentBrowserActivity extends Activity {

    public void launchBrowser() {
        Intent intent;

        Uri data = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        if (data != null) {
            intent = new Intent(Intent.ACTION_VIEW, data, this, ActivityRegistry.webBrowserActivity);
        } else {
            intent = new Intent(this, ActivityRegistry.webBrowserActivity);
        }
        // Extras are copied only when not already marked, and are marked fromExternal first.
        // Extras that already carry the key are not forwarded.
        if(extras != null && !extras.containsKey("fromExternal")) {
            extras.putBoolean("fromExternal", true);
            intent.putExtras(extras);
        }
        // With a data URI, that URI becomes pendingUrl. With freshly marked extras, url is taken,
        // falling back to EXTRA_TEXT when url is null or empty. Extras already holding
        // fromExternal false leave pendingUrl unchanged, and no extras at all clear it.
        if(data != null)
            AppContext.pendingUrl = data.toString();
        else {
            if (extras != null) {
                if(extras.getBoolean("fromExternal")){
                    AppContext.pendingUrl = extras.getString("url");
                    if(AppContext.pendingUrl == null || AppContext.pendingUrl.equals(""))
                        AppContext.pendingUrl = extras.getString(Intent.EXTRA_TEXT);
                }

            } else {
                AppContext.pendingUrl = null;
            }
        }
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);
        launchBrowser();
        // Finished right after forwarding, so this activity does not stay on screen.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Repeats the forwarding for a new intent; the activity is not finished here.
        launchBrowser();
    }
}

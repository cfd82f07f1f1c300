/*
 * Forwards an incoming intent to the configured browser activity and then closes. A data URI, when
 * present, becomes an ACTION_VIEW intent. Extras are copied over with fromExternal set to true;
 * when there are no extras, no flag is added.
 */
package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.common.core.activities.theme.ThemeUtils;
import app.common.core.ui.prefs.AppConfig;

public class TDMIntentBrowser extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.apply(TDMIntentBrowser.this, false);
        Uri uri1=getIntent().getData();
        Bundle extras= getIntent().getExtras();
        
        Intent i=null;
        if (uri1!=null)
        {
            i= new Intent(Intent.ACTION_VIEW, uri1,TDMIntentBrowser.this,AppConfig.browserActivity);
        }
        else
        {
            i= new Intent(TDMIntentBrowser.this,AppConfig.browserActivity);
        }
        if (extras!=null)
        {
        	extras.putBoolean("fromExternal", true);
        	i.putExtras(extras);
        }
		startActivity(i);
		// Finishing right after startActivity keeps this forwarding screen off the back stack.
		finish();
	}

}

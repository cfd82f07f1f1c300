/*
 * A browser history screen whose refresh defers entirely to HistoryActivity.
 */
package com.soltevo.android.tdmpro.main;

import app.browser.HistoryActivity;

public class TDMWebHistoryActivity extends HistoryActivity {

	@Override
	public final void refreshHistory() {
		
		super.refreshHistory();
		
	}
	
	
}

/*
 * Windows list screen that adds nothing to its inherited behaviour.
 */
package com.soltevo.android.tdmpro.browser;

import pages.WindowsListActivity;

public class TDMWindowsActivity extends WindowsListActivity {

} // class

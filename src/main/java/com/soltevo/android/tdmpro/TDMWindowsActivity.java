/*
 * Subclasses WindowsActivity with no added members, so all of its behavior is inherited.
 */
package com.soltevo.android.tdmpro;

import lib.common.app.ui.WindowsActivity;

public class TDMWindowsActivity extends WindowsActivity {
}

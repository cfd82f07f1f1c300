/*
 * Concrete activity for the domain block list; all of its behavior comes from its superclass.
 */
package com.soltevo.android.tdmpro.main;

import app.browser.DomainBlockActivity;

public class TDMBlockerManagerActivity extends DomainBlockActivity {
}

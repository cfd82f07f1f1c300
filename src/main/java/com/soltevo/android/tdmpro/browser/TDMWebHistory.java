/*
 * History screen whose reload simply runs the inherited reload.
 */
package com.soltevo.android.tdmpro.browser;

import history.WebHistoryActivity;

public class TDMWebHistory extends WebHistoryActivity {
    @Override
    public final void reload() {
        super.reload();
    } // reload
} // class

/*
 * Concrete bookmarks activity; all of its behavior comes from its superclass.
 */
package com.soltevo.android.tdmpro.main;

import app.browser.BookmarksActivity;

public class TDMBookmarksActivity extends BookmarksActivity {
}

/*
 * Favorites screen that uses BaseFavoritesActivity unchanged.
 */
package com.soltevo.android.tdmpro;

import app.common.core.tools.BaseFavoritesActivity;

public class TDMFavActivity extends BaseFavoritesActivity
{
}

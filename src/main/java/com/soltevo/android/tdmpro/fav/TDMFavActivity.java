/*
 * Favorites screen that adds nothing to the behavior it inherits from FavBaseActivity.
 */
package com.soltevo.android.tdmpro.fav;

import favorites.FavBaseActivity;

public class TDMFavActivity extends FavBaseActivity {
}

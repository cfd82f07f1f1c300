/*
 * Bookmark list screen on top of LinkListActivity. It sets the toolbar icon and adds a
 * block-domain entry to each item's context menu. On a data-change request it clears the stored
 * bookmarks off the main thread through BookmarksClearRunnable.
 */
package app.browser;

import android.os.Bundle;

import androidx.appcompat.view.menu.MenuBuilder;

import com.soltevo.android.tdmpro.R;

import java.util.HashMap;

// klass: BookmarksActivity
public class BookmarksActivity extends LinkListActivity {


    @Override
    public final int getEmptyIcon() {
        return R.drawable.www2;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_menu_bookmarks2_toolbar_icon);
    }

    @Override
    public final void addContextMenu(MenuBuilder menu, HashMap data) {
        super.addContextMenu(menu, data);

        // Group 1, order 1. Id 146 is the item id that the selection handling uses for the
        // block-domain action.
        menu.add(1, 146, 1, getString(R.string.BlockDomain)).setIcon(R.drawable.ic_menu_block2);
    }

    @Override
    public final void onDataChanged() {
        // Action 0 performs the database delete on the executor and then posts the list reset to
        // the main thread.
        executor.execute(new BookmarksClearRunnable(this, 0));
    }
};

/*
 * Blocker screen whose removeBlockedLink drops a URL from the shared in-memory
 * BlockLists.blockedLinks map, leaving an absent URL alone. Its update callback does nothing.
 */
package com.soltevo.android.tdmpro.block;

import blocker.BlockerActivity;
import blocker.BlockerListener;

import blocklist.BlockLists;

public class TDMBlockerActivity extends BlockerActivity implements BlockerListener {

    @Override
    public final void onBlockerUpdated() {

    }

    @Override
    public final void removeBlockedLink(String url) {
        if (BlockLists.blockedLinks.containsKey(url)) {
            BlockLists.blockedLinks.remove(url);
        } // if
    } // removeBlockedLink

} // class

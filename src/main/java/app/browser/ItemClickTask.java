/*
 * Deletes one list row in the background. It removes the row's database entry, calls the owner's
 * unblockDomain hook with its URL, and then hands the position to a runnable on the UI thread.
 */
package app.browser;

import app.store.FavoritesDb;

public final class ItemClickTask implements Runnable {
    public final int sourceType;
    public final int position;
    public final BaseListActivity owner;

    public ItemClickTask(BaseListActivity owner, int position, int sourceType) {

        this.owner = owner;
        this.position = position;
        this.sourceType = sourceType;
    }

    @Override
    public final void run() {
        String url = (String) owner.entries.get(position).get("url");
        int mode = owner.mode;
        // sourceType holds the row id from deleteItem. The row's own category, when present,
        // overrides the owner's mode, so a category 3 row in the block list is deleted from
        // category 3.
        if (owner.entries.get(position).containsKey("category")) {
            mode = (Integer) owner.entries.get(position).get("category");
        }

        FavoritesDb fdb = FavoritesDb.getInstance(owner.hostActivity);
        fdb.deleteFavorite(sourceType, mode);

        owner.unblockDomain(url);

        owner.runOnUiThread(new androidx.core.content.res.a_2(owner, position, 1));
    }
}

/*
 * Clears the current bookmark category in two stages on two threads. Action 0 runs on a background
 * executor: it deletes the favorites whose category equals the owner's mode, then posts a new
 * instance with action 1 to the main thread. Any other action empties the in-memory entries,
 * refreshes the adapter and shows a centred toast.
 */
package app.browser;

import android.content.Context;

import app.store.FavoritesDb;
import app.thread.MainThread;
import toast.ToastHelper;

import com.soltevo.android.tdmpro.R;

    public final class BookmarksClearRunnable implements Runnable {
        public final int action;
        public final BookmarksActivity owner;

        public BookmarksClearRunnable(BookmarksActivity bookmarksActivity, int i) {
            this.action = i;
            this.owner = bookmarksActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            Context context;
            int i = this.action;
            BookmarksActivity bookmarksActivity = this.owner;
            switch (i) {
                case 0:
                    FavoritesDb.getInstance(bookmarksActivity.hostActivity).deleteByCategory(bookmarksActivity.mode);
                    // Views may only be touched on the main thread, so the UI reset is posted
                    // rather than done here on the worker.
                    MainThread.post2(new BookmarksClearRunnable(bookmarksActivity, 1));
                    return;
                default:
                    bookmarksActivity.entries.clear();
                    bookmarksActivity.adapter.notifyDataSetChanged();
                    context = bookmarksActivity.hostActivity;
                    ToastHelper.showCenterShort(context, context.getString(R.string.bookmarksCleared));
                    return;
            }
        }
    }

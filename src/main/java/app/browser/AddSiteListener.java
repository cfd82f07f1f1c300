package app.browser;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltevo.android.tdmpro.R;

import java.io.File;
import java.util.Hashtable;

import app.config.AppConfig;
import app.menu.BaseActivity;
import app.store.FavoritesDb;
import app.thread.MainThread;
import toast.ToastHelper;

/**
 * Dialog button handler that either saves a bookmark (mode 1) or adds a site's host to the blocked
 * list (mode 2) or the allowed list (mode 3); the work runs on the activity's executor, not on the
 * click thread.
 */
public final class AddSiteListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final int mode;
    public final FavoritesDb database;
    public final String key;
    public final String folder;
    public final EditText input;

    public final boolean alreadyExists;
    public final String previousSite;

    public AddSiteListener(
            BaseActivity activity,
            int mode,
            FavoritesDb database,
            String key,
            EditText input,
            String folder,
            boolean alreadyExists,
            String previousSite
    ) {
        this.activity = activity;
        this.mode = mode;
        this.database = database;
        this.key = key;
        this.input = input;
        this.folder = folder;
        this.alreadyExists = alreadyExists;
        this.previousSite = previousSite;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.executor.execute(new Runnable() {
            @Override
            public final void run() {
                String addedMessage = activity.getString(R.string.bookmarkAdded);
                // Mode 1 saves a bookmark; the favicon directory is created first so later icon
                // writes have a place to land.
                if (mode == 1) {
                    File cacheDir = new File(AppConfig.getFaviconPath(activity));
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // A sequence below 1 means no stored row for this key, so only then is a new
                    // bookmark inserted.
                    if (database.findFavoriteSeq(mode, key) < 1) {
                        String name = "" + input.getText();
                        database.insertFavorite(key, name, folder, mode);
                        ToastHelper.showCenterShort(activity, addedMessage);
                    } else if (!alreadyExists) {
                        ToastHelper.showCenterShort(
                                activity,
                                activity.getString(R.string.BookmarkAlreadyAdded)
                        );
                    }
                } else if (mode == 2 || mode == 3) {
                    // the allowed hosts (mode 3) are kept as the blocked ones are, in hiddenValues
                    Hashtable<String, String> hosts = mode == 2 ? AppConfig.hiddenItems : AppConfig.hiddenValues;
                    String newUrl = "" + input.getText();
                    if (newUrl.contains("://")) {
                        newUrl = newUrl.substring(newUrl.indexOf("://") + 3);
                    }

                    if (newUrl.contains("/")) {
                        newUrl = newUrl.substring(0, newUrl.indexOf("/"));
                    }

                    if (newUrl != null && !newUrl.equals("")) {
                        // Editing an existing entry to the same host is treated as already blocked
                        // and stops here.
                        if (!alreadyExists || !previousSite.equals(newUrl)) {
                            // When editing, the old host's row and its host table entry are
                            // removed before the new host is added, so renaming never leaves both.
                            if (alreadyExists) {
                                int hpos = database.findFavoriteSeq(mode, previousSite);
                                if (hpos > 0) {
                                    database.deleteFavorite(hpos, mode);
                                }

                                if (hosts.containsKey(previousSite)) {
                                    hosts.remove(previousSite);
                                }
                            }

                            // The host is both the key and the name of the stored row; the host
                            // table is kept in step with the database.
                            if (database.findFavoriteSeq(mode, newUrl) < 1) {
                                if (!hosts.containsKey(newUrl)) {
                                    hosts.put(newUrl, "");
                                }

                                database.insertFavorite(newUrl, newUrl, folder, mode);
                                ToastHelper.showCenterShort(activity, mode == 2 ? "Site Domain Added to Blocked list" : "Site Domain Added to Allowed list");
                            } else {
                                ToastHelper.showCenterShort(
                                        activity,
                                        activity.getString(R.string.SiteAlreadyBlocked)
                                );
                            }
                        } else {
                            ToastHelper.showCenterShort(
                                    activity,
                                    activity.getString(R.string.SiteAlreadyBlocked)
                            );
                            return;
                        }
                    } else {
                        ToastHelper.showCenterShort(
                                activity,
                                activity.getString(R.string.CouldNotBlockLink)
                        );
                        return;
                    }
                }

                // Every path that reaches here, including mode 1, posts a LanguageChangeRunnable with
                // argument 0 to the main thread.
                MainThread.post2(new LanguageChangeRunnable(activity, 0));
            }
        });
    }
} // class

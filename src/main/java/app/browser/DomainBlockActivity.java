/*
 * Manages the list of blocked domains on top of BaseListActivity, using favorites categories 2 and
 * 3 and the shared AppConfig.hiddenItems table. Rows for both categories load together and are
 * filtered by the search query. They are then sorted by DomainComparator. ImportTask parses pasted
 * text and adds each new domain to the database and to hiddenItems. Removing a row takes it out of
 * both, and ClearAndReloadTask empties both. findBlockedKey is the static lookup that checks a URL
 * against hiddenItems.
 */
package app.browser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.menu.BaseActivity;
import app.config.AppConfig;
import app.menu2.MenuCommand;
import app.model.UrlEntry;
import app.store.FavoritesDb;
import app.thread.MainThread;
import toast.ToastHelper;
import app.util2.DownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

public class DomainBlockActivity extends BaseListActivity {
    public static final int INITIAL_INDEX = DEFAULT_VALUE;
    public ImportTask importTask;
    /**
     * Shared comparator that buildItems uses to order the filtered rows.
     */
    public final DomainComparator cp = new DomainComparator();


    @Override
    public void addContextMenu(final MenuBuilder menu, HashMap data) {
        super.addContextMenu(menu, data);
        // Removes the inherited open item (11) and adds Edit with id 148, which handleItemAction
        // handles.
        menu.removeItem(11);
        menu.add(1, 148, 1, getString(R.string.Edit)).setIcon(R.drawable.ic_menu_edit);

    }

    @Override
    public void setDefaultMode() {
        // Category 2. loadEntries also reads category 3, and ClearAndReloadTask deletes both.
        mode = 2;
    }


    @Override
    public void onCreate(Bundle b) {
        // Set before super.onCreate because the base class reads these fields when it builds the
        // adapter and the menu.
        fastScroll = false;
        sortable = true;
        sortEnabled = false;
        super.onCreate(b);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_menu_block2_toolbar_icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 147) {
            try {
                // Item 147, added by addBlockMenu, calls LinkListActivity.enqueueDownload with
                // empty strings and category 2; any exception is ignored.
                LinkListActivity.enqueueDownload(this, "", "", null, 2, false);
            } catch (Exception e) {

            }
        }
        else if (item.getItemId() == 165) {
            final AlertDialog dialog = new MaterialAlertDialogBuilder(this).create();
            dialog.setTitle("Import Domain List");

            final EditText in = new EditText(hostActivity);
            // A multi-line plain-text field without suggestions, at least five lines tall, for
            // pasting a domain list. The OK button passes the field to UrlInputClickListener.
            in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            in.setSingleLine(false);
            in.setMinLines(5);
            String extractedPath = "";

            in.setText(extractedPath);
            in.setTextSize(14);

            ScrollView scroller = new ScrollView(hostActivity);
            scroller.setPadding(10, 10, 10, 10);
            scroller.addView(in);

            dialog.setView(scroller);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, hostActivity.getString(R.string.ok), new UrlInputClickListener(this, in));

            // The dialog is shown only while the host activity is not finishing.
            if (!hostActivity.isFinishing()) {
                dialog.show();
            }
        }

        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (AppConfig.enabled) {
            // Import is offered only when AppConfig.enabled is set. setShowAsAction(0) keeps it in
            // the overflow. It is added after the base loop that promotes the first three items,
            // so that loop doesn't touch it.
            menu.add(0, 165, 0, "Import Domain List").setIcon(R.drawable.ic_menu_add).setShowAsAction(0);
        }
        return true;
    }



    @Override
    public void onDataChanged() {
        // Runs ClearAndReloadTask on the executor, so the category deletes happen off the main
        // thread.
        executor.execute(new ClearAndReloadTask(this));
    }

    public final class ImportTask extends AsyncTask<Void, Void, Void> {
        public final DomainBlockActivity owner = DomainBlockActivity.this;
        public ProgressDialog progressDialog;
        public String text = (String) null;

        public ImportTask(String text) {
            super();
            this.text = text;
        }

        @Override
        protected final Void doInBackground(Void[] params) {
            // Posts ImportProgressRunnable to the main thread before parsing starts.
            Runnable postUiRunnable = new ImportProgressRunnable(this);
            MainThread.post(postUiRunnable);

            String[] items = text.split("\\n");
            for (int i = 0; i < items.length; i++) {

                String[] subi = items[i].split(" ");
                for (int j = 0; j < subi.length; j++) {
                    // These checks look at the whole line, so a line starting with # or =, or one
                    // without a dot, contributes none of its tokens.
                    if (items[i].startsWith("#")) {
                        continue;
                    }
                    if (items[i].startsWith("=")) {
                        continue;
                    }
                    if (!items[i].contains(".")) {
                        continue;
                    }
                    if (subi[j].equals("0.0.0.0")) {
                        continue;
                    }

                    String domain = subi[j];
                    FavoritesDb fdb = FavoritesDb.getInstance(hostActivity);

                    // A seq below 1 means this domain has no row in the current mode. Only then is
                    // it added to hiddenItems and inserted, so existing domains are left
                    // unchanged.
                    int seq = fdb.findFavoriteSeq(mode, domain);

                    boolean exists = false;
                    if (seq < 1) {
                        if (!AppConfig.hiddenItems.containsKey(domain)) {
                            AppConfig.hiddenItems.put(domain, "");
                        }
                    } else {
                        exists = true;
                    }
                    if (!exists) {
                        // Stores the domain as both title and URL in the current mode's category.
                        fdb.insertFavorite(domain, domain, null, mode);

                    }


                }
            }
            return null;
        }

        @Override
        public final void onCancelled() {
        }

        @Override
        public final void onPostExecute( Void result) {
            // Runs on the main thread after parsing: shows the completion toast, reloads the list
            // and cancels the progress dialog.
            ToastHelper.showCenterShort(DomainBlockActivity.this, "Import Complete");
            reload();
            progressDialog.cancel();
        }
    }

    @Override
    public ArrayList<HashMap<String, Object>> buildItems(ArrayList<UrlEntry> res) {
        ArrayList<HashMap<String, Object>> filtered = new ArrayList<HashMap<String, Object>>();

        for (UrlEntry entry : res) {
            String url = entry.url;
            String title = entry.title;
            // A null title becomes empty so the filter can lowercase it, while rows without a URL
            // are dropped.
            if (title == null) {
                title = "";
            }
            int id = entry.seq;

            if (url == null) {
                continue;
            }

            // An empty query matches every row, since any string contains "". Otherwise the match
            // is case-insensitive on title or URL, so "ADS" keeps ads.example.com.
            if ((query == null) || query != null && (title.toLowerCase().contains(query.toLowerCase()) || url.toLowerCase().contains(query.toLowerCase()))) {

            } else {
                continue;
            }

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id", id);
            item.put("type", "17301511");

            item.put("urlname", title);
            item.put("url", url);
            item.put("category", entry.category);

            filtered.add(item);
        }

        // Sorted by urlname through DomainComparator before the rows are returned.
        Collections.sort(filtered, cp);
        return filtered;
    }

    @Override
    public void setupAdapter() {
        super.setupAdapter();
        // Compact rows are switched on after the base adapter is built.
        adapter.compact = true;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.www2;
    }

    @Override
    public void loadEntries() {
        busy = true;
        loading = false;
        results.clear();

        // Both categories are read with DEFAULT_VALUE (0) for the first two arguments. Category 3
        // rows follow category 2 rows in results until buildItems sorts them.
        ArrayList<UrlEntry> r = FavoritesDb.getInstance(hostActivity).queryFavorites(DEFAULT_VALUE, DEFAULT_VALUE, 2, query);
        results.addAll(r);

        r = FavoritesDb.getInstance(hostActivity).queryFavorites(DEFAULT_VALUE, DEFAULT_VALUE, 3, query);
        results.addAll(r);

        busy = false;
        // loading is set to true because there is no next page, which keeps the load-more button
        // hidden.
        loading = true;
    }


    @Override
    public void addBlockMenu(Menu menu) {
        // Adds the block-domain item with id 147, which onOptionsItemSelected handles.
        menu.add(0, 147, 0, getResources().getString(R.string.BlockDomain)).setIcon(R.drawable.ic_menu_add);
    }

    @Override
    public boolean handleItemAction(MenuItem item, int pos) {
        // The base call handles open and remove first. For remove (63), the delete is already
        // queued when this method later returns false.
        super.handleItemAction(item, pos);

        HashMap data = (HashMap) adapter.getItem(pos);
        String urlname = (String) data.get("urlname");
        String url = (String) data.get("url");
        int id = (Integer) data.get("id");

        // Rows come from buildItems, which always stores a category, so the Integer unboxing has a
        // value.
        int c = (Integer) data.get("category");

        if (MenuCommand.values()[item.getItemId()].ordinal() != 148) {
            return false;
        }

        final BaseActivity m = hostActivity;
        Uri uri = Uri.parse(url);

        // For Edit (148), the row's URL and its own category go to
        // LinkListActivity.enqueueDownload with the last flag true. The new-block path in
        // onOptionsItemSelected passes false.
        LinkListActivity.enqueueDownload(m, url, url, (null),c, true);

        return true;
    }

    @Override
    public void unblockDomain(String url) {
        // Only the in-memory hiddenItems entry is removed here; ItemClickTask deletes the database
        // row before calling this.
        Hashtable<String, String> map = AppConfig.hiddenItems;
        if (map.containsKey(url)) {
            map.remove(url);
        }
    }

    // Returns the first domain level of the URL that is in the hidden list, or null.
    public static String findBlockedKey(String url) {
        // Returns null while the table is missing or AppConfig.hasRecent is false, so no URL
        // counts as blocked until both are set.
        if ((AppConfig.hiddenItems == null || !AppConfig.hasRecent)) {
            return null;
        }

        // Tries the keys that DownloadManager.getDomain returns for indices 0 to 6 and returns the
        // first one present in hiddenItems. A null key or any exception ends the search with null.
        for (int i = 0; i < 7; i++) {
            try {
                String domain = DownloadManager.getDomain(i, url);

                if (domain == null) {
                    return null;
                }
                if (AppConfig.hiddenItems.containsKey(domain)) {
                    return domain;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}

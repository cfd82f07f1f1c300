/*
 * Shows a searchable list of saved URL entries from FavoritesDb and lets the user open one,
 * returning it to the caller, or remove it. onCreate calls setDefaultMode first, builds the list
 * with a placeholder row, and calls scheduleLoad, which hands a UiRunnable to the executor.
 * loadEntries reads a page of rows for the current mode and query into results. buildItems turns
 * UrlEntry objects into row maps, and ListUpdateTask installs those maps into entries. The busy
 * and loading flags decide when the scroll listener shows the load-more button, and subclasses
 * override the hooks.
 */
package app.browser;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.menu.BaseActivity;
import app.config.AppConfig;
import app.dialog.DialogActionListener;
import favorites.FavoritesAdapter;
import app.menu2.MenuCommand;
import app.model.UrlEntry;
import app.store.FavoritesDb;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.dialog2.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseListActivity extends BaseActivity {
    /**
     * Created in setupAdapter, so it is null until the first rows are installed; reload and
     * onDestroy check for that.
     */
    public FavoritesAdapter adapter;
    /**
     * typeId, nameId and pathId are paired in order with the row keys "type", "urlname" and "url"
     * when setupAdapter builds the adapter.
     */
    public int typeId;
    /**
     * Backing rows for the list and the adapter. Each map uses the keys "type", "urlname", "url"
     * and "id", plus "category" when a subclass adds it. handleItemAction and ItemClickTask index
     * it by list position.
     */
    public ArrayList<HashMap<String, Object>> entries;
    public ListView listView;

    public Button loadMoreButton;
    public int nameId;
    public int pathId;
    public int rowLayout;
    public int listId;
    /**
     * Category passed to FavoritesDb queries and deletes, set by setDefaultMode: 1 here, 2 in
     * DomainBlockActivity.
     */
    public int mode;
    public int loadMoreId;
    /**
     * Raw rows from the last loadEntries call; ListUpdateTask changes entries only while this is
     * non-null.
     */
    public ArrayList<UrlEntry> results = new ArrayList<UrlEntry>();
    /**
     * busy is true while loadEntries runs. loading becomes true once a query returns fewer rows
     * than requested, meaning there is no further page. Either flag keeps the load-more button
     * hidden.
     */
    public boolean busy;
    public boolean loading;
    public boolean sortable;
    public static final int DEFAULT_VALUE = 0;
    /**
     * When true, onPrepareOptionsMenu adds the sort item with id 23, which onOptionsItemSelected
     * accepts without any action.
     */
    public boolean sortEnabled = false;

    public void onDataChanged() {
    }

    public void addContextMenu(final MenuBuilder menu, HashMap data) {
        // Item ids 11 (open) and 63 (remove) are the values handleItemAction switches on.
        menu.add(0, 11, 0, hostActivity.getString(R.string.open)).setIcon(R.drawable.ic_menu_open_blue);

        String string = hostActivity.getString(R.string.remove);
        menu.add(1, 63, 1, string).setIcon(R.drawable.ic_menu_remove_yellow);
    }

    public void setDefaultMode() {

        mode = 1;

    }

    public void deleteItem(final int pos, final int id) {
        // The delete runs on the executor, off the main thread. ItemClickTask receives the list
        // position and the row id, and the row id becomes its sourceType.
        executor.execute(new ItemClickTask(this, pos, id));
    }

    public ArrayList<HashMap<String, Object>> buildItems(ArrayList<UrlEntry> res) {

        // The base version builds no rows; subclasses that fill the list override it, as
        // DomainBlockActivity does.
        return null;
    }

    public final void returnResult(String urlname, String url) {

        Intent data = new Intent();

        data.putExtra("urlname", urlname);
        data.putExtra("url", url);

        // Result code 1011 carries the urlname and url extras. When the activity has a parent, the
        // same result is also set on the parent, and then finish closes this screen.
        setResult(1011, data);
        if (getParent() == null) {
            setResult(1011, data);
        } else {
            getParent().setResult(1011, data);
        }

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void onCreate(Bundle b) {
        // Called before super.onCreate, so mode already holds the subclass's value when the base
        // setup and the first load run.
        setDefaultMode();
        super.onCreate(b);
        lastId = -1;

        busy = false;
        loading = false;
        rowLayout = R.layout.fav_row;

        listId = R.id.list;
        typeId = R.id.FILE_TYPE;
        nameId = R.id.FILE_NAME;
        pathId = R.id.FILE_PATH;
        loadMoreId = R.id.load_more;

        setContentView(R.layout.fav_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        entries = new ArrayList<HashMap<String, Object>>();

        // The list starts with one placeholder row, with id -1 and the no-files text, until loaded
        // rows replace it.
        HashMap<String, Object> empty = new HashMap<String, Object>();
        empty.put("type", "");
        empty.put("id", -1);
        empty.put("filename", hostActivity.getString(R.string.noFilesFound));
        empty.put("fullpath", "NO_FILE");
        entries.add(empty);

        loadMoreButton = (Button) hostActivity.findViewById(loadMoreId);
        loadMoreButton.setOnClickListener(new ViewClickListener(this, 0));

        listView = (ListView) findViewById(listId);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new ItemClickListener(this));

        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // At the last row of a non-empty list, the load-more button appears only if no
                // load is running and more pages may exist; anywhere else it is hidden. Example:
                // first 40, visible 10, total 50 counts as the bottom.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    if (!busy && !loading) {
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadMoreButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // The SearchView becomes the action bar's custom view, and onPrepareOptionsMenu reads it
        // back from there to attach its listeners.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setIconifiedByDefault(true);
        getSupportActionBar().setCustomView(searchView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        searchView.clearFocus();

        // Starts the first load once all views and listeners exist.
        scheduleLoad();
    }

    @Override
    public void onDestroy() {

        // Stops the adapter's ImageLoader, if an adapter was ever set up, before the activity goes
        // away.
        if (adapter != null) {
            if (adapter.imageLoader != null) {
                adapter.imageLoader.stop();
            }
        }

        super.onDestroy();
    }

    public SearchView searchView;
    public String query = "";
    public boolean fastScroll = true;
    /**
     * seq of the last row returned by loadEntries, or -1 until a load returns rows.
     */
    public int lastId = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action reruns the load with the current query. Id 23 (sort) does nothing
        // here, and id 6 asks for confirmation before clearing all entries.
        if (item.getItemId() == R.id.action_search) {
            reload();
        } else if (item.getItemId() == 23) {

        } else if (item.getItemId() == 6) {
            final BaseActivity m = hostActivity;
            String msg = hostActivity.getString(R.string.clear) + " " + getString(R.string.all) + " ?";
            final MenuCommand cmd = MenuCommand.CLEARALL;

            final AlertDialog dialog = new MaterialAlertDialogBuilder(m).create();
            dialog.setTitle(getTitle());
            dialog.setMessage(msg);
            final CheckBox cb = new CheckBox(m);
            cb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            LinearLayout l0 = new LinearLayout(m);
            l0.setOrientation(LinearLayout.VERTICAL);

            dialog.setView(l0);

            // The positive button hands the CLEARALL command to DialogActionListener.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, hostActivity.getString(R.string.yes), new DialogActionListener(this, cmd, 1));

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, hostActivity.getString(R.string.cancel), new DialogDismissClickListener(dialog, 1));
            dialog.setOnCancelListener(new DialogCancelListener(dialog, 0));
            DialogHelper.applyDialogSize(m, dialog);

            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

        }

        // Always reports the item as handled after letting the base class see it.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on every prepare, so the items added below don't pile up
        // across calls.
        menu.clear();
        getMenuInflater().inflate(R.menu.search_fav, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setActionView(null);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView sv = (SearchView) getSupportActionBar().getCustomView();
        if (sv != null) {

            try {
                // If the search button view is missing or is not an ImageView, the exception is
                // swallowed and the default icon stays.
                ImageView icon = (ImageView) sv.findViewById(androidx.transition.R.id.search_button);
                icon.setImageResource(R.drawable.ic_menu_search_toolbar);
            } catch (Exception e) {
            }

            sv.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String q) {

                    // Typing only records the query. No reload happens until the text is submitted
                    // or the search action is chosen.
                    if (query.equals(q)) {
                        return true;
                    }

                    query = q;

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String q) {

                    // Submitting hides the keyboard and then reloads with the query. Returning
                    // false lets the SearchView also run its default submit handling.
                    sv.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
                    reload();

                    return false;
                }
            });

            sv.setOnCloseListener(new SearchCloseListener(this, sv));

            sv.clearFocus();

        }

        if (sortEnabled) {

            menu.add(0, 23, 0, hostActivity.getString(R.string.sort)).setIcon(R.drawable.ic_arrows_down);
        }
        // Clear all (id 6) is always added; addBlockMenu then lets subclasses append their own
        // items.
        menu.add(0, 6, 0, hostActivity.getString(R.string.ClearAll)).setIcon(R.drawable.ic_menu_trash2);

        addBlockMenu(menu);

        // Only the first three items may go to the action bar when there is room; later items keep
        // whatever setting they already had.
        for (int i = 0; i < menu.size() && i < 3; i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    public void scheduleLoad() {
        executor.execute(new UiRunnable(this, 1));
    }

    public synchronized void attachActivity(BaseActivity activity) {
        executor.execute(new androidx.browser.trusted.d_2(this, activity, 10));
    }

    public void addBlockMenu(Menu menu) {
    }

    public boolean handleItemAction(MenuItem item, int pos) {

        // Looks up the row at the clicked position, which is expected to hold the "urlname", "url"
        // and "id" keys.
        String urlname = entries.get(pos).get("urlname").toString();
        String url = entries.get(pos).get("url").toString();

        int id = (Integer) entries.get(pos).get("id");

        // Indexing MenuCommand.values() by the item id and taking its ordinal gives back that same
        // id. The cases therefore match ids 11 and 63 from addContextMenu.
        switch (MenuCommand.values()[item.getItemId()].ordinal()) {

        case 11:

            returnResult(urlname, url);
            return true;

        case 63:

            deleteItem(pos, id);

            return true;
        default:
            return false;
        }
    }

    public void setupAdapter() {
        // A new adapter is built over the current entries list on each call, so the replace path
        // of ListUpdateTask calls this after refilling entries.
        adapter = new FavoritesAdapter(this, entries, rowLayout, new String[] { "type", "urlname", "url" }, new int[] { typeId, nameId, pathId });
        int fileRes = getEmptyIcon();

        // The drawable from getEmptyIcon is passed to the ImageLoader, so subclasses override it
        // to change the icon.
        adapter.imageLoader = new ImageLoader(fileRes);
        adapter.imageLoader.options.enabled = true;
        listView.setAdapter(adapter);

        listView.setItemsCanFocus(false);
        // Fast scroll follows the fastScroll field, which subclasses set before super.onCreate.
        listView.setFastScrollEnabled(fastScroll);
    }

    public int getEmptyIcon() {
        return android.R.drawable.star_big_on;
    }

    public void loadEntries() {

        // busy stays true for the duration of the query, so the scroll listener keeps the
        // load-more button hidden.
        busy = true;
        loading = false;

        FavoritesDb fdb = FavoritesDb.getInstance(hostActivity);

        final int max = AppConfig.maxCount;
        // Fetches at most AppConfig.maxCount rows for the current mode and query, with
        // DEFAULT_VALUE (0) as the first argument.
        results = fdb.queryFavorites(DEFAULT_VALUE, max, mode, query);

        if (results.size() > 0) {
            lastId = results.get(results.size() - 1).seq;
        }

        busy = false;

        // A short page marks the end. With maxCount 50 and 30 rows returned, loading becomes true
        // and the load-more button stays hidden.
        if (results.size() < max) {
            loading = true;
        }
    }

    public final void reload() {
        // The UiRunnable is posted to the main thread only when an adapter already exists; the new
        // load is scheduled either way.
        if (adapter != null) {
            MainThread.post(new UiRunnable(this, 0));
        }

        scheduleLoad();
    }

    public void unblockDomain(String domain) {
    }

}

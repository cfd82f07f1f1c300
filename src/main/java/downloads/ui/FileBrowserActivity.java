/*
 * Lets the user walk storage one directory at a time and return either a directory path or a file
 * path to the calling activity. Intent extras choose the mode. The current directory lives in
 * currentFile, and populateList turns its children into the shared items list of maps that
 * FileListAdapter displays. Row taps go through handleItemClick, which climbs via "..", descends
 * into directories or ends with a file; long presses switch the adapter into checkable mode.
 * Results go back with result code 10001, under "currDir" or "selectedFile".
 */
package downloads.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.files.StorageFileEntry;
import app.menu.BaseActivity;
import app.thread.MainThread;
import app.fileops.FileActions;
import app.thumbnail.ImageLoader;
import eula.Eula;
import fileentry.FileEntry;
import kotlinx.coroutines.e0_2;
import toast.ToastHelper;

public class FileBrowserActivity extends BaseActivity {

    public static final int NO_VALUE;

    static {
        NO_VALUE = 0;
    }

    // UI resources
    public TextView currDirView;
    public ListView dirList;

    public Button selectButton;
    /**
     * Backing rows for the adapter. Each map holds "file" (a FileEntry) and "filename", except the
     * ".." row, which holds "filename", "filedir" and "filesize" but no "file". populateList
     * clears and refills this same list, so the adapter keeps pointing at it.
     */
    public final ArrayList<HashMap<String,Object>> items = new ArrayList<>();

    /**
     * Starting directory path, taken from the "lastDir" extra; onCreate falls back to
     * Eula.EXTERNAL_STORAGE_PATH when it is absent.
     */
    public String lastDir;
    public FileEntry currentFile;

    /**
     * Mode flags copied from same-named boolean intent extras in onCreate. fileSelection and
     * fileShowing decide whether files are listed, and fileOpening decides whether a tapped file
     * is opened.
     */
    public boolean fileSelection = false, dirSelection = false, fileShowing = false, fileOpening = false, enableThumbnails = false, enableMimeTypes = false, multiSelect = false;

    public FileEntry[] currentFiles;
    public FileListAdapter adapter;
    public final boolean newFolderDisabled = false;

    /**
     * Row map of the last non-".." item that handleItemClick acted on outside checkable mode.
     */
    public HashMap<String,Object> selectedItem;

    // layout ids
    public int layoutId, multiSelRowLayout, dirListId, typeId, nameId, descrId, checkId, dateId, sizeId, extraId;

    public FileBrowserActivity(){
        lastDir = null;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        layoutId = R.layout.file_manager;
        multiSelRowLayout = R.layout.file_row_multsel;
        dirListId = R.id.dirList;
        typeId = R.id.FILE_TYPE;
        nameId = R.id.FILE_NAME;
        descrId = R.id.FILE_DESCR;
        checkId = R.id.FILE_CHECK;
        dateId = R.id.FILE_DATE;
        sizeId = R.id.FILE_SIZE;
        extraId = R.id.FILE_EXTRA;

        Bundle extras = getIntent().getExtras();
        Boolean write = false;
        if (extras != null) {
            lastDir = extras.getString("lastDir");
            write = extras.getBoolean("write");

            fileSelection = extras.getBoolean("fileSelection");
            dirSelection = extras.getBoolean("dirSelection");
            fileShowing = extras.getBoolean("fileShowing");
            fileOpening = extras.getBoolean("fileOpening");

            enableThumbnails = extras.getBoolean("enableThumbnails");
            enableMimeTypes = extras.getBoolean("enableMimeTypes");
            multiSelect = extras.getBoolean("multiSelect");
        }

        // Storage permissions are requested only when the caller asked for write access and e0_2.C
        // is true. The answer arrives in onRequestPermissionsResult under request code 1022.
        if (write) {
            final BaseActivity havk = hostActivity;

            if(e0_2.C) {
                if(
                        (PermissionChecker.checkSelfPermission(havk, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) ||
                        (PermissionChecker.checkSelfPermission(havk, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED)
                ){
                    ActivityCompat.shouldShowRequestPermissionRationale(havk, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    ActivityCompat.requestPermissions(havk, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1022);
                }
            }
        }

        setContentView(layoutId);

        findViewById(R.id.statusControlLayout);
        final TextView status = findViewById(R.id.status);
        final ProgressBar fileProgress = findViewById(R.id.fileProgress);
        final ProgressBar filesProgress = findViewById(R.id.filesProgress);

        dirList = findViewById(dirListId);
        dirList.setVerticalScrollBarEnabled(false);
        dirList.setItemsCanFocus(false);

        selectButton = findViewById(R.id.select);

        currDirView = findViewById(R.id.currDir);

        // The select button, which returns the current directory, is shown only in
        // directory-selection mode.
        if(!dirSelection){
            selectButton.setVisibility(View.GONE);
        } else{
            selectButton.setVisibility(View.VISIBLE);

            if(dirSelection) {
                selectButton.setText(R.string.selectDir);
            } else{
                selectButton.setText(R.string.selectFiles);
            }
        }

        // Listeners and adapter are set up while items is still empty; refreshList fills it at the
        // end of onCreate.
        setupListeners();

        adapter = createAdapter();
        bindAdapter(true);

        if (lastDir == null) {
            lastDir = Eula.EXTERNAL_STORAGE_PATH;
        }

        // A path that is not a directory falls back to the external storage root. A
        // RuntimeException here is swallowed, and refreshList then reports any listing failure as
        // a toast.
        try {
            currentFile = new StorageFileEntry(lastDir);

            if (!currentFile.isDirectory()) {
                lastDir = Environment.getExternalStorageDirectory().getPath();
                currentFile = new StorageFileEntry(lastDir);
            }
        } catch (RuntimeException e) {

        }

        refreshList();
    }

    @Override
    public final void onDestroy() {
        // Stops the adapter's thumbnail loader before the activity is torn down.
        if(adapter != null && adapter.imageloader != null) {
            adapter.imageloader.stop();
        }
        super.onDestroy();
    }

    /**
     * Called from menu item 2. Outside file selection it returns Eula.EXTERNAL_STORAGE_PATH as the
     * chosen directory and finishes. In file selection it instead moves the browser to that path
     * and rebuilds the list in place. Exceptions from listing propagate to the caller.
     */
    public final void returnDefaultDirectory() throws Exception {
        if(!fileSelection) { // directory selection process: We force default directory at Eula.EXTERNAL_STORAGE_PATH
            Intent intent = new Intent();
            final String fullPath = Eula.EXTERNAL_STORAGE_PATH;
            intent.putExtra("currDir", fullPath);
            setResult(10001, intent);

            ToastHelper.makeToast(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getString(R.string.directorySetTo) + ": " + fullPath);

            finish();
        } else{
            currentFile = new StorageFileEntry(Eula.EXTERNAL_STORAGE_PATH);

            currDirView.setText(currentFile.getPath());

            // Re-registering replaces the previous listeners on the same views.
            setupListeners();

            populateList(currentFile.listChildren());

            // createAdapter returns the existing adapter when there is one, so in that case this
            // only re-attaches it.
            adapter = createAdapter();
            bindAdapter(true);
        }

    }

    /**
     * Sends the current directory path back as "currDir" with result code 10001, shows that path
     * in a toast and closes the browser.
     */
    public final void returnCurrentDirectory(){
        Intent intent = new Intent();

        intent.putExtra("currDir", currentFile.getPath());

        setResult(10001, intent);

        ToastHelper.makeToast(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getString(R.string.directorySetTo) + ": " + currentFile.getPath());

        finish();
    }

    /**
     * Orders row maps in this way: a row with no "file" (the ".." row) comes first, as does a row
     * whose display name is null or throws. A row named "/" goes last. Otherwise directories come
     * before files, and each group is ordered case-insensitively by display name. Example: a
     * directory "b", a file "A.txt" and a directory "a" sort as a, b, A.txt.
     */
    public final class FileComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            HashMap<String,Object> map1 = (HashMap<String,Object>)o1;
            HashMap<String,Object> map2 = (HashMap<String,Object>)o2;

            FileEntry item1 = (FileEntry)map1.get("file");
            if (item1 == null) return -1;
            FileEntry item2 = (FileEntry)map2.get("file");
            if (item2 == null) return 1;

            String s1 = null;
            try{ s1 = item1.getDisplayName(); }catch (Exception ignored) {}
            String s2 = null;
            try{ s2 = item2.getDisplayName(); }catch (Exception ignored) {}

            if (s1 == null) return -1;
            if (s2 == null) return 1;

            if (s1.equals("/")) return 1;
            if (s2.equals("/")) return -1;

            if(item1.isDirectory() && item2.isDirectory())
                return s1.compareToIgnoreCase(s2); // first compare directories
            else if(item1.isDirectory() && !item2.isDirectory()) return -1;
            else if(!item1.isDirectory() && item2.isDirectory()) return 1;
            else return s1.compareToIgnoreCase(s2); // otherwise compare files
        }

    }

    /**
     * Replaces items with one map per visible child, sorts them with FileComparator and keeps the
     * raw array in currentFiles. The adapter is not notified synchronously here; callers notify it
     * or rebind it, and the tasks posted below notify it again.
     */
    public final void populateList(FileEntry [] children) throws Exception {
        currentFiles = children;

        items.clear();

        HashMap<String,Object> item;

        // A ".." row is added unless currentFile.getMimeType() equals Eula.EXTERNAL_STORAGE_PATH.
        // It is added before the null check, so a null children array still leaves the ".." row.
        if(!currentFile.getMimeType().equals(Eula.EXTERNAL_STORAGE_PATH)) {
            item = new HashMap<>();
            item.put("filename","..");
            item.put("filedir",true);
            item.put("filesize","0");
            items.add(item);
        }

        // add directory info
        if(children == null) return;

        // Directories are always kept; files are kept only when fileSelection or fileShowing is
        // set.
        for(FileEntry curFile : children) {

            boolean skip = true;

            if (curFile != null && curFile.isDirectory())
                skip = false;
            else if (fileSelection && (curFile != null && !curFile.isDirectory()))
                skip = false;
            else if (fileShowing && (!curFile.isDirectory()))
                skip = false;

            if (skip) continue;

            // The attributes' name wins over the display name, and a child with neither is left
            // out.
            String filename = null;
            if(curFile.getAttributes().name != null)
                filename = curFile.getAttributes().name;
            else filename = curFile.getDisplayName();

            if(filename == null) continue;

            item = new HashMap<>();
            item.put("file",curFile);
            item.put("filename",filename);

            items.add(item);
        }

        Collections.sort(items,new FileComparator());

        // Four delayed notifications, at 1000, 2000, 3000 and 4000 ms, redraw the list again after
        // the rows are in place.
        for(int i=1; i<5; i++){ // setup delayed update for adapter

            MainThread.postDelayed2(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, (i *1000));

        }
    }

    /**
     * Creates the adapter once, over items, with the multi-select row layout and a blank-file
     * placeholder for thumbnails, and with dates and sizes hidden. Later calls return the same
     * instance.
     */
    public final FileListAdapter createAdapter() {
        if(adapter == null) {
            ImageLoader imageLoader = null;

            imageLoader = new ImageLoader(R.drawable.blank_file);

            adapter = new FileListAdapter(hostActivity, items,multiSelRowLayout,new String[]{},new int[]{},
                    nameId,descrId, typeId, sizeId, dateId, checkId,extraId, multiSelect, enableMimeTypes, enableThumbnails, imageLoader);

            adapter.showDates = false;
            adapter.showSizes = false;
        }
        return adapter;
    }

    /**
     * Re-lists currentFile and shows its path, reporting any failure as a toast. Then it creates
     * and binds the adapter if there is none, or tells the existing one that its data changed.
     */
    public final void refreshList() {

        try {
            populateList(currentFile.listChildren());
            currDirView.setText(currentFile.getPath());
        } catch (Exception e) {
            ToastHelper.showTopLong(this, "Could not list directory!");
        }

        if(adapter == null) {
            adapter = createAdapter();
            bindAdapter(true);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Attaches the current adapter to dirList and keeps rows from taking focus.
     */
    public final void bindAdapter(boolean refresh) {
        dirList.setAdapter(adapter);
        dirList.setItemsCanFocus(false);
        dirList.setFastScrollEnabled(false);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        //noinspection unused
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        return true;
    }

    /**
     * Runs each time the menu is prepared, so items 1, 3 and 4 are removed first to avoid adding
     * them twice. Select all and unselect all appear only while the adapter is in checkable mode.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        menu.removeItem(1);
        menu.removeItem(3);
        menu.removeItem(4);

        if(!newFolderDisabled)
            menu.add(0,1,Menu.NONE,"New Folder").setIcon(R.drawable.ic_menu_add);

        if(adapter != null && adapter.checkable) {
            menu.add(0, 3, Menu.NONE, getString(R.string.selectAll)).setIcon(android.R.drawable.checkbox_on_background);
            menu.add(0, 4, Menu.NONE, getString(R.string.unselectAll)).setIcon(android.R.drawable.checkbox_off_background);
        }

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    /**
     * Menu ids: 1 new folder, 2 default directory, 3 select all, 4 unselect all, 5 cancel. Only id
     * 5 reports the item as handled.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 1: // new folder

                // The dialog is built and shown on the main thread by NewFolderDialog.
                MainThread.post2(new NewFolderDialog(this));

                break;
            case 2: // default directory

                try {
                    returnDefaultDirectory();
                } catch (Exception ignored) {}

                break;
            case 3: // select all
                if(adapter != null) {
                    // contains uses HashMap equality, so a row that is already checked is not
                    // added again.
                    for(HashMap<String, Object> map : items) {
                        if(!adapter.checkeditems.contains(map))
                            adapter.checkeditems.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }

                break;
            case 4: // unselect all
                if(adapter != null) {
                    adapter.checkeditems.clear();
                    adapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }

                break;
            // Cancel still reports result 10001, with an empty "currDir".
            case 5: // cancel return

                Intent intent = new Intent();

                intent.putExtra("currDir", "");

                setResult(10001, intent);

                finish();

                return true;
        }

        super.onOptionsItemSelected(item);

        return false;
    }

    /**
     * Back first leaves checkable mode and clears the checks; a later back press then closes the
     * activity.
     */
    @Override
    public final void onBackPressed() {
        if(
                adapter != null &&
                        adapter.checkable) {
            adapter.checkable = false;
            adapter.checkeditems.clear();
            adapter.notifyDataSetChanged();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * The select button returns the current directory. A tap on a row goes through
     * handleItemClick, with errors shown as a toast. A long press turns on checkable mode and
     * toggles that row.
     */
    public final void setupListeners() {

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    returnCurrentDirectory();
                }catch (Exception ignored){}
            }
        });


        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                try {
                    handleItemClick(FileBrowserActivity.this, position, id);
                } catch (Exception e) {
                    ToastHelper.showTopLong(FileBrowserActivity.this, "Error: " + e);
                }
            }
        });

        dirList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if(adapter != null)
                {
                    adapter.checkable = true;
                    adapter.notifyDataSetChanged();
                }

                toggleSelection(position);

                return true;
            }
        });

    }

    /**
     * Handles a tap on a row, looked up in items by id cast to int. ".." climbs to the parent only
     * when the parent lists successfully, and at "/" it stays put. In checkable mode other rows
     * are toggled instead of opened. A directory is entered if it lists and otherwise shows an
     * error dialog. A file is returned as "selectedFile" in file selection or opened through
     * FileActions in file-opening mode; in any other mode nothing happens.
     */
    public static void handleItemClick(FileBrowserActivity browser, int position, long id) throws Exception
    {
        HashMap<String, Object> map = browser.items.get((int) id);

        if (map.get("filename").equals("..")) {
            // At "/" the same directory is simply listed again.
            if (browser.currentFile.getPath().equalsIgnoreCase("/")) { // already root, stay in root
                browser.currDirView.setText(browser.currentFile.getPath());
                browser.populateList(browser.currentFile.listChildren());
            } else {
                FileEntry[] children;
                try {
                    children = browser.currentFile.getParent().listChildren();
                } catch (Exception e) {
                    children = null;
                }

                // When the parent cannot be listed, currentFile and the rows stay unchanged.
                if (children != null) { // candidate directory parent is readable, navigate to it
                    browser.populateList(children);
                    browser.currentFile = browser.currentFile.getParent();
                    browser.currDirView.setText(browser.currentFile.getPath());
                }
            }

            if (browser.adapter == null) {
                browser.adapter = browser.createAdapter();
                browser.bindAdapter(true);
            } else {
                // Climbing with an existing adapter leaves checkable mode.
                browser.adapter.checkable = false;
                browser.adapter.notifyDataSetChanged();
            }

            return;
        }
        else
        {
            if(browser.adapter.checkable)
            {
                browser.toggleSelection(position);

                return;
            }
        }



        // navigate deeper
        browser.selectedItem = map;

        FileEntry file = (FileEntry) browser.selectedItem.get("file");

        if (browser.selectedItem==null){
            new MaterialAlertDialogBuilder(browser.hostActivity)
                    .setTitle(browser.hostActivity.getString(R.string.error))
                    .setMessage(browser.hostActivity.getString(R.string.accessDenied)).show();
        } else {
            if (file.isDirectory()) {
                FileEntry[] children = file.listChildren();
                if (children != null) {

                    browser.currentFile = file;
                    browser.currDirView.setText(file.getPath());
                    browser.populateList(children);

                    // createAdapter hands back the existing adapter, so this re-attaches it to the
                    // list.
                    browser.adapter = browser.createAdapter();
                    browser.bindAdapter(true);

                } else {
                    new MaterialAlertDialogBuilder(browser.hostActivity)
                            .setTitle(browser.hostActivity.getString(R.string.error))
                            .setMessage(browser.hostActivity.getString(R.string.cannotListDirectory)).show();
                }
            }
            else if (!file.isDirectory()){
                final FileEntry current = ((FileEntry)browser.selectedItem.get("file"));

                String path = (current).getPath();

                if(browser.fileSelection) {
                    Intent intent = new Intent();
                    intent.putExtra("selectedFile", path);
                    browser.setResult(10001, intent);

                    ToastHelper.makeToast(browser, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, browser.getResources().getString(R.string.selectedFile) + ": " + current.getPath());

                    browser.finish();
                } else
                {
                    if(browser.fileOpening) // file opening: In this case we select file path and let app for viewing
                    {
                        FileActions.openFileChooser(browser.hostActivity, current.getPath());
                    }
                }
            }
        }
    }

    /**
     * Moves the row at position into or out of the adapter's checkeditems, redraws the list and
     * invalidates the options menu so that onPrepareOptionsMenu runs again. A null item only
     * triggers the redraw.
     */
    public final void toggleSelection(int position)
    {
        HashMap<String, Object> map = (HashMap<String,Object>)adapter.getItem(position);

        if(map != null)
        {
            if(adapter.checkeditems.contains(map)) // toggle
                adapter.checkeditems.remove(map);
            else adapter.checkeditems.add(map);
        }

        adapter.notifyDataSetChanged();

        invalidateOptionsMenu(); // actually refreshes options menu
    }

    /**
     * Handles the answer to request 1022 from onCreate. Without write permission the browser
     * closes. With it the list is rebuilt, and nothing is reported if listing fails.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1022: {
                if(PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED){
                    finish();
                    return;
                }

                // permission was granted
                try {
                    populateList(currentFile.listChildren());
                    adapter = createAdapter();
                    bindAdapter(true);
                } catch (Exception e) {
                }
            }

        }
    }

}

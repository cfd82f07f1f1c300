/*
 * Results screen whose entries are maps holding a filepath and an altpath, with per-entry actions:
 * open site, bookmark, block domain, and get files from the site. Fetching again goes through
 * RefreshTask, either for one site or for the selected results. Chosen URLs are queued as one
 * DownloadRequest holding an item per URL and are dispatched together. A download folder must be
 * known first: without a last used folder the chooser opens, and its result saves the folder and
 * resumes processing of the selected items on the executor. The thumbnail loader's options are
 * compared with the current media permissions to tell when they no longer match.
 */
package com.soltevo.android.tdmpro.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.preference.PreferenceManager;

import app.browser.LinkListActivity;
import app.dialog.RefreshTask;
import app.dialog.UrlGrabberActivity;
import app.download.DownloadQueueManager;
import app.download.ui.DownloadUi;
import app.init.AppInitializer;
import app.menu2.MenuCommand;
import app.settings.Settings2;
import app.thread.MainThread;
import app.ui2.FileActions;

import com.soltevo.android.tdmpro.R;

import flags.AppFlags;

import app.util2.DownloadManager;

import download.DownloadItem;
import download.DownloadRequest;

import permissions.StoragePermissions;

import app.preferences.Preferences;

import app.prefs.PreferenceReader;

import icons.IconHelper;

import config.AppConfig;

import storageaccess.StorageAccess;

import toast.ToastHelper;

import registry.ActivityRegistry;

import java.util.HashMap;
import java.util.LinkedList;

public class TDMGUFileManagerActivity
        extends UrlGrabberActivity {

    public static final int NONE_VALUE = 0;

    @Override
    public boolean useLargePreviews() {
        // Large previews need storage access plus at least one of the image, audio, video or
        // document permissions.
        return Preferences.hasStorageAccess() && (StoragePermissions.isImageAllowed(this) || StoragePermissions.isAudioAllowed(this) || StoragePermissions.isVideoAllowed(this) || StoragePermissions.isDocumentAllowed(this));
    }

    @Override
    public CharSequence[] createSortLabels() {
        // Five labels: image thumbnails, image size, video thumbnails, video size, and the
        // large-files-only video preview option.
        return new CharSequence[] {
                getString(R.string.Image) + " " + getString(R.string.thumbnailsPrefCat),
                getString(R.string.Image) + " " + getString(R.string.size),
                "Video" + " " + getString(R.string.thumbnailsPrefCat),
                "Video" + " " + getString(R.string.size),
                getString(R.string.enableVideoPreviewLargeFilesOnly)
        };
    }

    @Override
    public String getThumbnailMenuTitle() {
        return this.hostActivity.getString(R.string.thumbnailsPrefCat);
    }

    @Override
    public void flushPendingDownloads() {
        finish();
    }

    @Override
    public boolean onItemActionSelected(MenuItem item, int pos) {
        // The superclass's handler runs first and its return value is not used. False is returned
        // for commands not handled here.
        super.onItemActionSelected(item,pos);
        HashMap<String, Object> result = results.get(pos);
        String selectedURL = (String)result.get("filepath");
        String altUrl = (String)result.get("altpath");
        if(selectedURL.startsWith("http"))
            altUrl = selectedURL;
        // Menu item ids must be MenuCommand ordinals, as set in onCreateOptionsMenuItems.
        MenuCommand command = MenuCommand.values()[item.getItemId()];
        switch(command) {
            case OPEN_SITE: {
                DownloadManager.openUrl(hostActivity, altUrl, ActivityRegistry.webBrowserActivity, false);
                return true;
            }
            case MENU_BOOKMARK: {
                // Bookmark and block domain both pass the URL twice to enqueueDownload and differ
                // only in the fifth argument: 1 for bookmark, 2 for block domain.
                LinkListActivity.enqueueDownload(this.hostActivity,altUrl, altUrl,null, 1, false);
                return true;
            }
            case MENU_BLOCK_DOMAIN: {
                LinkListActivity.enqueueDownload(this.hostActivity,altUrl, altUrl,null, 2, false);
                return true;
            }
            case MENU_GET_FILES_FROM_SITE: {
                // urls is replaced by the single site URL before the refresh fetches it.
                urls.clear();
                urls.add(altUrl);
                boolean silent = AppFlags.enabled;
                MainThread.post2(new RefreshTask(this,false, false, false));
                return true;
            }

        }
        return false;
    }

    @Override
    public void onSearchReset() {
        DownloadQueueManager.getInstance();
        boolean isEnabled = AppConfig.enabled;
    }

    @Override
    public void onCreateOptionsMenuItems(MenuBuilder menu) {
        String OpenSite = hostActivity.getString(R.string.open) + " " + hostActivity.getString(R.string.site);
        MenuItem item;
        // Item ids are MenuCommand ordinals, so onItemActionSelected can map them back.
        item = menu.add(Menu.NONE, MenuCommand.OPEN_SITE.ordinal(), Menu.NONE, OpenSite);
        item.setIcon(R.drawable.ic_menu_www);
        item = menu.add(Menu.NONE, MenuCommand.MENU_GET_FILES_FROM_SITE.ordinal(), Menu.NONE, hostActivity.getString(R.string.getFilesFromLink));
        item.setIcon(R.drawable.ic_menu_getall);
        item = menu.add(Menu.NONE, MenuCommand.MENU_BOOKMARK.ordinal(), Menu.NONE, hostActivity.getString(R.string.addBookmark));
        item.setIcon(R.drawable.ic_menu_bookmarks_add2);

        // The block domain entry goes in group 1 with order 1, while the other entries use
        // Menu.NONE.
        item =menu.add(1,MenuCommand.MENU_BLOCK_DOMAIN.ordinal(),1,getString(R.string.BlockDomain));
        item.setIcon(R.drawable.ic_menu_block2);
    }

    @Override
    public boolean configureAdapterLayout() {
        boolean shouldRefresh = false;
        // Returns true only when an adapter exists and its thumbnail size differs from the current
        // icon size. For example, 96 against 128 returns true and sets a 128 by 128 layout.
        final int size = IconHelper.getIconSize();
        if (resultAdapter != null) {
            shouldRefresh = resultAdapter.thumbSize != size;
            resultAdapter.thumbSize = size;
            resultAdapter.thumbLayout = new RelativeLayout.LayoutParams(size,size);
        }

        return shouldRefresh;
    }

    @Override
    public void queueDownloads(String[] selectedUrls, String[] fileNames, String[] referrers, String[] origUrls, String referrer, boolean resFetch, String cookie, boolean skip) {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_URL;
        // The arrays are parallel: fileNames, and referrers and origUrls when not null, need at
        // least as many entries as selectedUrls.
        for (int i = 0; i < selectedUrls.length; i++) {
            DownloadItem item = new DownloadItem();
            item.setUrl(selectedUrls[i]);
            item.setFileName(fileNames[i], false);
            if (referrers != null)
                item.referrer = referrers[i];
            if (origUrls != null)
                item.cookie = origUrls[i];
            // Each URL gets its own one-item list. An item with a speed limit of 0 takes the
            // request's speed limit, which is whatever a new DownloadRequest holds.
            LinkedList itemList = new LinkedList<DownloadItem>();
            itemList.add(item);
            int items2Count = itemList.size();
            for (int j = 0; j < items2Count; j++) {
                DownloadItem fileItem = (DownloadItem) itemList.get(j);
                if (fileItem.speedLimit == 0) fileItem.speedLimit = request.speedLimit;
            }
            request.items.addAll(itemList);
        }
        // Request-wide fields are set after all items are added, and then the whole request is
        // dispatched once.
        request.referrer = referrer;
        request.queueFlag = resFetch;
        request.cookie = cookie;
        request.skipFlag = skip;
        DownloadManager.getInstance().dispatch(request);
    }

    @Override
    public void prepareFetch() {
        DownloadQueueManager.getInstance();
        boolean isEnabled = AppConfig.enabled;
    }

    @Override
    public void populateOtherMenu(SubMenu otherSubMenu) {
        DownloadUi.setMenuIcons(otherSubMenu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasThumbnails = true;
        AppInitializer.init(this);
        super.onCreate(savedInstanceState);
        boolean ok = PermissionChecker.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED;
        if(ok) {
            boolean result = AppConfig.enabled;
        }

        // ask for the notification permission on API 33 and later
        if (Build.VERSION.SDK_INT >= 33
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
            // The result comes back under request code 1035.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1035);
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every navigation item is handed to the shared handler and reported as handled.
        DownloadUi.handleNavigationItem(this, item);
        return true;
    }


    @Override
    public boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        // Id 155 fetches again from every selected result: their filepath values replace urls
        // before the refresh. All other ids go to the superclass, and true is returned either way.
        if (id == 155) {
            urls.clear();
            HashMap[] links = resultAdapter.selected.keySet().toArray(new HashMap[0]);
            for (HashMap link:links) {
                String url = (String)link.get("filepath");
                urls.add(url);
            }
            MainThread.post2(new RefreshTask(this,false, true, false));
        } else {
            super.handleMenuItem(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if ((resultAdapter != null) && resultAdapter.selectable) {
            boolean isEnabled = AppFlags.enabled;
        }
        return true;
    }

    @Override
    public void onBeforeFetch() {
        ToastHelper.makeToast(this, Gravity.TOP,Toast.LENGTH_LONG, getString(R.string.GetDownloadUrlLinks));
    }


    @Override
    public String processSelectedItems() {
            // Without a remembered download folder the chooser opens and null is returned.
            // onActivityResult continues processing once a folder is picked.
            String path = Settings2.getLastDir();
            if (path == null) {
                    FileActions.chooseDownloadFolder(this, null);
                    return null;
            }
            return super.processSelectedItems();
    }

    @Override
    public boolean isSingleUrlMode() {
        // Single URL mode follows enableTagTitlePref, which is false when unset.
        return ((PreferenceReader)Settings2.settings).getBoolean("enableTagTitlePref", false);
    }


    @Override
    public boolean matchesActivity(UrlGrabberActivity activity) {
        // Returns true when any of the loader's image, audio, video or document flags, or its
        // animateLoad option, no longer matches the current permissions and
        // enableVideoPreviewLargeOnlyPref (default true). It returns false only when all five
        // still match.
        if (resultAdapter.imageLoader.options.videoAllowed != StoragePermissions.isVideoAllowed(activity))
            return true;
        if (resultAdapter.imageLoader.options.documentAllowed != StoragePermissions.isDocumentAllowed(activity))
            return true;
        if (resultAdapter.imageLoader.options.imageAllowed != StoragePermissions.isImageAllowed(activity))
            return true;
        if (resultAdapter.imageLoader.options.audioAllowed != StoragePermissions.isAudioAllowed(activity))
            return true;

        return resultAdapter.imageLoader.options.animateLoad != PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("enableVideoPreviewLargeOnlyPref", true);
    }


    @Override
    public Intent createPickerIntent() {

        return new Intent(getBaseContext(), ActivityRegistry.mainActivity);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is checked against resultCode, whereas 10004 below is checked against requestCode.
        // The chosen folder arrives in the currDir extra, and a missing or empty value changes
        // nothing.
        if (resultCode == 10001) {

            // The work runs on the executor rather than inside the result callback.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String path = bundle.getString("currDir");
                    if (path == null || path.equals("")) {
                    } else {
                        // The folder is saved before processing resumes, so processSelectedItems
                        // finds it and does not open the chooser again.
                        Settings2.setLastDir(path);
                        if (resultAdapter.getSelectedUrls().length > 0)
                            processSelectedItems();
                    }
                }
            });
        } else if (requestCode == 10004) {
            // Without a result intent nothing is done.
            if (data != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Tree access is granted from the returned intent before the selected
                        // items are processed again.
                        StorageAccess.grantTreeAccess(TDMGUFileManagerActivity.this, data, true);
                        if (resultAdapter.getSelectedUrls().length > 0)
                            processSelectedItems();
                    }
                });
            }
        }
    }

    @Override
    public String getDestinationFolder() {
        // The last used folder, or null when none has been chosen yet, as processSelectedItems
        // relies on.
        return Settings2.getLastDir();
    }

}

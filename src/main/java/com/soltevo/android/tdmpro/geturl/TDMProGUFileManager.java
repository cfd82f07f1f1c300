/*
 * File manager for a list whose entries may be web links rather than local files. Per-item menu
 * actions take each entry's link and add a bookmark, block the domain, open the site, or queue the
 * link for processUrls. startDownloadService packs the URLs and options into a Bundle and starts
 * the configured download service. Directory-chooser and storage-access results are handled on
 * backgroundExecutor: they store the new download directory or tree URI, then recheck the start
 * path when items are selected. Thumbnail behavior is driven by preferences and compared against
 * the settings cached in fileList.
 */
package com.soltevo.android.tdmpro.geturl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.PermissionChecker;
import androidx.preference.PreferenceManager;

import com.soltevo.android.tdmpro.R;

import cache.AppCacheHolder;

import config.AppConfig;
import config.MenuIdMapper;

import constants.AppConstants;

import download.DownloadLauncher;

import filemanager.FileManagerBase;

import intents.IntentFactory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

import listitems.FileItem;

import menu.MenuHelper;

import refresh.ListRefresher;

import registry.ActivityRegistry;

import saf.SafUtils;

import settings.SettingsHelper;

import storage.StorageUtils;

import theme.ThemeApplier;

import thumbs.ThumbnailPrefs;

import ui.ToastUtils;

/**
 *  File manager for the sites processed as Get Url Links
 *
 */
public class TDMProGUFileManager extends FileManagerBase {

    @Override
    public final void startGetUrlLinks() {
        // Only shows a long toast at the top of the screen; this method fetches no links.
        ToastUtils.showToast(this, Gravity.TOP,Toast.LENGTH_LONG, getString(R.string.GetDownloadUrlLinks));
    }

    @Override
    public final String getStartPath() {
        // A null download directory means the root configuration is invalid, so directory settings
        // are opened and null is returned instead of deferring to the base start path.
        String currDir = StorageUtils.getDownloadDir(this);
        if (currDir==null){
            //Directory root configuration is not valid
            SettingsHelper.openDirectorySettings(this, null);
            return null;
        }
        return super.getStartPath();
    }

    @Override
    public final boolean isTagTitleEnabled()
    {
        // An unset preference counts as disabled.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableTagTitlePref", false);
    }

    @Override
    public final boolean  settingsChanged( FileManagerBase fileManagerActivity )
    {
        // Each setting cached in fileList.settings.current is compared with the current
        // preference, and the first mismatch returns true. For example, a cached showPreview of
        // true with the preview preference now off returns true. largeOnly defaults to true when
        // its preference is unset.
        if(fileList.settings.current.showPreview != ThumbnailPrefs.isPreviewEnabled(fileManagerActivity))
            return  true;
        if(fileList.settings.current.imageSize != ThumbnailPrefs.isImageSizeEnabled(fileManagerActivity))
            return true;
        if(fileList.settings.current.videoThumbs != ThumbnailPrefs.isVideoThumbsEnabled(fileManagerActivity))
            return  true;
        if(fileList.settings.current.videoSize != ThumbnailPrefs.isVideoSizeEnabled(fileManagerActivity))
            return true;

        if(fileList.settings.current.largeOnly != PreferenceManager.getDefaultSharedPreferences(fileManagerActivity).getBoolean("enableVideoPreviewLargeOnlyPref", true))
            return  true;
        return false;
    }

    @Override
    public final boolean isThumbnailEnabled(Activity fileManagerActivity) {
        // Thumbnails need storage support plus at least one of the four image or video
        // preview/size preferences, which are read from this activity rather than the argument.
        return StorageUtils.isThumbnailSupported(fileManagerActivity) &&
                (ThumbnailPrefs.isVideoThumbsEnabled(this) ||
                    ThumbnailPrefs.isVideoSizeEnabled(this)||
                            ThumbnailPrefs.isPreviewEnabled(this) ||
                                    ThumbnailPrefs.isImageSizeEnabled(this));
    }

    @Override
    public final CharSequence[] getSettingsCategories() {
        // Five labels: two for images, two for videos, then the large-files-only option. The video
        // labels use the literal word Video instead of a string resource.
        return (new CharSequence[]{
                getString(R.string.Image) + " " + getString(R.string.thumbnailsPrefCat),
                getString(R.string.Image) + " " + getString(R.string.size),
                "Video" + " " + getString(R.string.thumbnailsPrefCat),
                "Video" + " " + getString(R.string.size),
                getString(R.string.enableVideoPreviewLargeFilesOnly)
        });
    }

    @Override
    public final void startDownloadProgress()
    {
        // An unset preference means no progress screen, so the activity simply finishes.
        boolean showProgress = PreferenceManager.getDefaultSharedPreferences(baseActivity).getBoolean("showDownloadProgressPref", false);
        if (showProgress)
        {
            try
            {
                // to start download progress
                startActivity(new Intent(this, AppConfig.progressActivity));
            }
            catch(Exception ignored)
            {
            }
            // freeze screen for 2 seconds
            try {
                // The calling thread is blocked for the whole wait. An interrupt only ends the
                // wait early and returns.
                Thread.sleep(2000L);
                return;
            } catch(InterruptedException interruptedexception) {
                return;
            }
        }
        else
        {
            finish();
            return;
        }
    }

    @Override
    public final boolean handleMenuItem(MenuItem item , int id )
    {
        // The base handling runs first, but its result is ignored. The return value depends only
        // on the switch below.
        super.handleMenuItem( item, id );
        // id is a position in fileList.items. The entry stores the local path under filepath and a
        // link under altpath.
        AbstractMap map = (FileItem) fileList.items.get(id);
        String  itemPath = (String) map.get("filepath");
        String  linkPath = (String) map.get("altpath");
        if( itemPath.startsWith("http")) {
            linkPath = itemPath;
        }
        // The raw item id is used as an index into the a_2 values array and then translated by
        // MenuIdMapper.idOf. The cases compare against that translated value, and an item id
        // beyond the array length throws ArrayIndexOutOfBoundsException.
        int id_ = MenuIdMapper.idOf(android.support.v4.media.a_2._values()[item.getItemId()]);
        switch (id_) {
            // add bookmark
            case 138:
                // The link serves as both arguments. This call differs from the block-domain call
                // only in the value 1 versus 2.
                DownloadLauncher.addUrlEntry(baseActivity, linkPath, linkPath, null, 1, false);
                break;

            // block domain
            case 146:
                DownloadLauncher.addUrlEntry(baseActivity, linkPath, linkPath, null, 2, false);
                break;

            // open site
            case 153:
                ToastUtils.openLink(baseActivity, linkPath, AppConstants.siteViewer, false );
                break;

            // get files from link
            case 154:
                // A fresh one-element list replaces any earlier pendingUrls. All three flags are
                // false here, while the multi-select action passes true as the second flag.
                pendingUrls = new ArrayList<String>();
                pendingUrls.add( linkPath );
                processUrls(pendingUrls, false, false, false);
                break;

            default:
                // Unknown ids return false, so callers can treat the item as unhandled.
                return false;
        }

        return true;
    }

    @Override
    public final void buildMenu(MenuBuilder menu) {
        MenuItem item;

        // These ids match the cases in handleMenuItem. The first three share group 0 and order 0;
        // block domain is in group 1 with order 1, so it sorts after them.
        item = menu.add(0, 153, 0, baseActivity.getString(R.string.open) + " " + baseActivity.getString(R.string.site));
        item.setIcon(R.drawable.ic_menu_www);
        item = menu.add(0, 154, 0, baseActivity.getString(R.string.getFilesFromLink));
        item.setIcon(R.drawable.ic_menu_getall);
        item = menu.add(0, 138, 0, baseActivity.getString(R.string.addBookmark));
        item.setIcon(R.drawable.ic_menu_bookmarks_add2);

        item = menu.add(1, 146, 1, getString(R.string.BlockDomain));
        item.setIcon(R.drawable.ic_menu_block2);

    }

    @Override
    public final boolean updateThumbnailLayout()
    {
        boolean changed = false;
        // Returns true only when the pixel size differs from the stored one. For example, 96
        // stored and 128 computed gives true and 128x128 square layout params. The params are
        // rebuilt even when unchanged, and a null fileList gives false.
        int newThumbnailSize = AppCacheHolder.getThumbnailPixels(baseActivity);
        if (fileList != null) {
            changed = fileList.thumbnailSize != newThumbnailSize;
            fileList.thumbnailSize = newThumbnailSize;

            fileList.layoutParams = new RelativeLayout.LayoutParams(fileList.thumbnailSize,fileList.thumbnailSize);
        }
        return changed;
    }

    @Override
    public final void startDownloadService(Context context, String path, String[] url, String[] fileBaseName, String[] referer, String[] origin, String pageTitle, boolean batch, String userAgent, boolean startBatch) {
        // Holding the IntentFactory class lock serializes intent creation and service start with
        // any other code synchronized on the same class.
        synchronized (IntentFactory.class) {
            Intent intent = IntentFactory.create(context, AppConfig.downloadService);
            Bundle bundle = new Bundle();

            // url is required, since Arrays.asList on a null array throws NullPointerException.
            // referer, origin and fileBaseName are omitted from the bundle when null. autorename
            // is always true.
            bundle.putStringArrayList("url",  new ArrayList<String>(Arrays.asList(url)));
            if (referer!=null)
                bundle.putStringArrayList("referer",  new ArrayList<String>(Arrays.asList(referer)));
            if (origin!=null)
                bundle.putStringArrayList("originUrl",  new ArrayList<String>(Arrays.asList(origin)));
            if (fileBaseName!=null)
                bundle.putStringArrayList("filebasename",  new ArrayList<String>(Arrays.asList(fileBaseName)));

            bundle.putBoolean("batch", batch);

            bundle.putBoolean("autorename", true);
            bundle.putString("pagetitle", pageTitle);
            bundle.putString("userAgent", userAgent);
            bundle.putString("localDir", path);
            bundle.putBoolean("startBatch", startBatch);

            intent.putExtras(bundle);

            try {
                // Start failures are swallowed, so the caller gets no sign that the service did
                // not start.
                context.startService(intent);
            }
            catch(Exception ignored)
            {
            }

         }
    }

    public final void checkReferer(Intent intent )
    {
        // Runs only for a non-null intent that has no categories or lacks the LAUNCHER category.
        // The extra is then read into a local variable.
        if ((intent != null) && ((intent.getCategories() == null) || !intent.getCategories().contains("android.intent.category.LAUNCHER"))) {
            @SuppressWarnings("unchecked")
            Class <Activity> referer = (Class<Activity>) intent.getSerializableExtra("refererActivity");
        }
    }

    @Override
    public final void  onActivityResult(int requestCode,	int resultCode, final Intent data){
        super.onActivityResult( requestCode,	resultCode, data);
        // The first branch tests the result code 10001; the second tests the request code 10004.
        // Both hand their work to backgroundExecutor.
        if( resultCode == 10001)
        {
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle b = data.getExtras();
                    // Missing extras or an empty currDir leave the stored download directory
                    // unchanged.
                    if (b==null)
                        return;
                    String currentPath = b.getString( "currDir");
                    if ((null==currentPath)||(currentPath.equals(""))) return;
                    StorageUtils.setDownloadDir( TDMProGUFileManager.this, b.getString( "currDir") );

                    // downloadId holds the number of selected items, not an id. A count above zero
                    // reruns getStartPath, whose return value is discarded, so only its side
                    // effect of opening directory settings on an invalid directory takes effect
                    // here.
                    final long downloadId = TDMProGUFileManager.this.fileList.selectedItems.size();
                    if (downloadId > 0) {
                        TDMProGUFileManager.this.getStartPath();
                    }
                }
            });
        }
        else if( requestCode == 10004){
            if(data!=null) {
                backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the granted tree URI from data with the flag true, then applies
                        // the same selected-items check as the first branch.
                        SafUtils.saveTreeUri(TDMProGUFileManager.this, data, true);
                        final long downloadId = TDMProGUFileManager.this.fileList.selectedItems.size();
                        if (downloadId > 0) {
                            TDMProGUFileManager.this.getStartPath();
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        checkReferer(getIntent());
        // Set unconditionally, whatever the incoming intent's categories are.
        startedFromLauncher = true;
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Only queries the permission; nothing is requested and the result is not kept.
        PermissionChecker.checkSelfPermission(baseActivity, "android.permission.WRITE_EXTERNAL_STORAGE");

    }

    @Override
    public final void onNewIntent(Intent intent) {
        checkReferer(intent);
        super.onNewIntent(intent);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returns true whatever the base returns, so the menu is always shown.
        return true;
    }

    @Override
    public final void  onPause(){
        super.onPause();
    }

    @Override
    public final void  onResume(){
        super.onResume();
    }

    @Override
    public final void noop() {}

    @Override
    public final void setBatchMode(boolean enabled )
    {
        super.setBatchMode( enabled );
    }


    @Override
    public final boolean onItemSelected(MenuItem item) {
        // Item 155 collects the filepath of every selected entry, in the iteration order of
        // selectedItems, into a fresh pendingUrls. Both branches return true.
        if (item.getItemId()==155) {
            pendingUrls = new ArrayList<String>();
            for(FileItem itemPath : fileList.selectedItems.keySet()){
                String  sitePath= (String) itemPath.get("filepath");
                pendingUrls.add( sitePath );
            }
            processUrls(pendingUrls, false, true, false);
        } else {
            super.onItemSelected( item);
        }
        return true;
    }

    @Override
    public final Intent getMainActivityIntent() {
        return new Intent(getBaseContext(), ActivityRegistry.mainActivity);
    }

    @Override
    public final String getCurrentDirectoryPath() {
        // Same source that getStartPath checks, so this can be null when the root configuration is
        // invalid.
        return StorageUtils.getDownloadDir(this);
    }

    @Override
    public final int  getThumbnailSize( Activity fileManagerActivity )
    {
        return StorageUtils.getThumbnailSize( fileManagerActivity );
    }

    @Override
    public final String getThumbnailsTitle() { return  baseActivity.getString(R.string.thumbnailsPrefCat);	}

    @Override
    public final void  refreshList(){
        // refreshList and refreshList2 both just delegate to ListRefresher.refresh.
        ListRefresher.refresh();
    }

    @Override
    public final void  refreshList2()
    {
        ListRefresher.refresh();
    }

    @Override
    public final void buildSubMenu(SubMenu sub) {
        MenuHelper.populateSubMenu(sub);
     }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Navigation is resolved relative to the get-URL screen, and the selection is always
        // reported as handled.
        MenuHelper.handleNavigation(this, item, AppConstants.getUrlScreen);
        return true;
    }
}

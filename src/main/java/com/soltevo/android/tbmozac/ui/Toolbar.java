/*
 * Builds the browser toolbar's overflow menu and connects the toolbar to session use cases,
 * autocomplete and a ToolbarFeature. The constructor creates each menu entry as a lambda that acts
 * on the selected session from Components.instance or on the owning BrowserFragment. It then gives
 * the assembled list to ToolbarIntegration to get the menu builder. FeatureConfig and BuildConfig
 * flags decide which entries are added, and several entries hide themselves while no session is
 * selected. start, stop and onBackPressed all delegate to toolbarFeature, which is assigned at the
 * end of the constructor.
 */
package com.soltevo.android.tbmozac.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.shared.core.browser.AppController;
import app.shared.core.browser.R;
import app.shared.core.browser.components.Components;
import app.shared.core.browser.config.BuildConfig;
import app.shared.core.browser.toolbar.ToolbarIntegration;
import app.shared.core.browser.ui.BookmarkPageRunnable;
import app.shared.core.prefs.config.FeatureConfig;

import com.soltevo.android.tbmozac.BrowserFragment;
import com.soltevo.android.tbmozac.features.FindInPage;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;

import mozilla.components.browser.domains.autocomplete.ShippedDomainsProvider;
import mozilla.components.browser.menu.BrowserMenuBuilder;
import mozilla.components.browser.menu.BrowserMenuItem;
import mozilla.components.browser.menu.item.BrowserMenuCompoundButton;
import mozilla.components.browser.menu.item.BrowserMenuDivider;
import mozilla.components.browser.menu.item.BrowserMenuImageSwitch;
import mozilla.components.browser.menu.item.BrowserMenuImageText;
import mozilla.components.browser.menu.item.BrowserMenuItemToolbar;
import mozilla.components.browser.menu.item.SimpleBrowserMenuItem;
import mozilla.components.browser.state.state.content.DownloadState;
import mozilla.components.browser.toolbar.BrowserToolbar;
import mozilla.components.browser.toolbar.display.DisplayToolbar;
import mozilla.components.feature.toolbar.ToolbarAutocompleteFeature;
import mozilla.components.feature.toolbar.ToolbarFeature;
import mozilla.components.support.base.feature.LifecycleAwareFeature;
import mozilla.components.support.base.feature.UserInteractionHandler;
import mozilla.components.support.base.log.Log;

public class Toolbar implements LifecycleAwareFeature, UserInteractionHandler {

    public final BrowserFragment fragment;
    public BrowserMenuItemToolbar toolbarMenuItem = null;
    public ToolbarFeature toolbarFeature = null;
    public Context context = null;
    public ShippedDomainsProvider domainsProvider = null;

    /**
     * Each static action below works on the selected session or a shared singleton. Each returns
     * null where the Kotlin callback type expects Unit, so it can be passed as a method reference.
     */
    public static Unit reload() {
        Components.instance.getSessionUseCases().getReload().invoke(Components.instance.getSessionManager().getSelectedSession());
        return null;
    }

    public static Unit stopLoading() {
        Components.instance.getSessionUseCases().getStopLoading().invoke(Components.instance.getSessionManager().getSelectedSession());
        return null;
    }

    /**
     * Bound to the Add to Homescreen item, and it calls addToHomescreen on ToolbarIntegration.
     */
    public static Unit clearData() {
        ToolbarIntegration.instance.addToHomescreen();
        return null;
    }

    /**
     * Bound to the Find item. It invokes the static FindInPage.dismissCallback, so that callback
     * must be set before the item is tapped.
     */
    public static Unit findInPage() {
        FindInPage.dismissCallback.invoke();
        return null;
    }

    public static Unit goForward() {
        Components.instance.getSessionUseCases().getGoForward().invoke(Components.instance.getSessionManager().getSelectedSession());
        return null;
    }

    /**
     * Stores the selected page through fragment.saveBookmark, with an image name taken from the
     * page's host and port. It does nothing when there is no session manager or no selected
     * session.
     */
    public final void saveThumbnail() {
        if (Components.instance.getSessionManager() == null ||
                Components.instance.getSessionManager().getSelectedSession() == null)
            return;

        try {
            String url = Components.instance.getSessionManager().getSelectedSession().getUrl();
            String title = Components.instance.getSessionManager().getSelectedSession().getTitle();
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (uri.getPort() > 0)
                host += ":" + uri.getPort();
            // The name is the decimal hashCode of the host string plus .png, and it is empty when
            // the URL has no host.
            String hash = host == null ? "" : host.hashCode() + ".png";

            if (fragment != null)
                fragment.saveBookmark(title, url, hash, null, 1, false);

        } catch (Exception e) {
            // pages whose address cannot be handled are not bookmarked
        }
    }

    public Toolbar(final BrowserFragment fragment, Context context, BrowserToolbar toolbar) {
        this.context = context;
        this.fragment = fragment;

        // The shipped domain list is loaded here, but it is added to autocomplete only in
        // ADVANCED_AUTOCOMPLETE builds.
        domainsProvider = new ShippedDomainsProvider();
        domainsProvider.initialize(context);

        // The field initializer of menuItems runs before this constructor body, so menuItems is
        // still null here and the list is built for every new Toolbar.
        if (menuItems == null) {
            BrowserMenuImageText addDownload = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.AddDownload),
            R.drawable.ic_menu_add_file, -1, -1, () -> {
                fragment.blockUrl(Components.instance.getSessionManager().getSelectedSession().getUrl());
                return null;
            });

            BrowserMenuImageText downloads = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.Downloads),
            R.drawable.ic_menu_downloads2, -1, -1, () -> {
                fragment.clearCookies();
                return null;
            });

            BrowserMenuImageText getAll = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.GetAllLinks),
            R.drawable.ic_menu_getall, -1, -1, () -> {
                // Falls back to an empty URL when no session is selected, and setVisible below
                // hides the item in that case.
                String url = (Components.instance.getSessionManager().getSelectedSession()!=null)?
                        Components.instance.getSessionManager().getSelectedSession().getUrl() : "";
                String userAgent = fragment.webView.getSettings().getUserAgentString();

                // Privacy-focused builds open the URL through the fragment with the WebView's user
                // agent. Other builds queue a DownloadState for the public Downloads directory,
                // tied to the current session's id.
                if (BuildConfig.PRIVACY_FOCUSED) {
                    fragment.openPendingUrl(url,null, true, userAgent);
                } else {
                    DownloadState downloadState = new DownloadState(
                            url,
                            "", null,
                            null,
                            null,
                            Environment.DIRECTORY_DOWNLOADS,
                            null, false, 0, fragment.getCurrentSession().getId()
                    );

                    AppController.instance.queueDownload(downloadState);
                }
                return null;
            });
            getAll.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuImageText homePage = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.SetPageAsHome),
            R.drawable.ic_menu_home, -1,-1,() -> {
                String url = (Components.instance.getSessionManager().getSelectedSession()!=null)?
                        Components.instance.getSessionManager().getSelectedSession().getUrl() : "";
                if (fragment!=null)
                    fragment.recordVisit(url);
                return null;
            });
            getAll.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuImageText mediaLibrary = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.MediaLibrary),
            R.drawable.ic_menu_medialibrary, -1, -1, () -> {
                if (fragment != null) {
                    fragment.clearCache();
                }
                return null;
            });
            mediaLibrary.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuCompoundButton requestDesktop =
            new BrowserMenuImageSwitch(
            R.drawable.ic_menu_desktop, AppController.instance.getLocalizedString(AppController.StringKey.RequestDesktopSite), () -> Components.instance.getSessionManager().getSelectedSessionOrThrow().getDesktopMode() || fragment.isDesktopMode() , (Boolean b) -> {
                Components.instance.getSessionUseCases().getRequestDesktopSite().invoke(b.booleanValue(), Components.instance.getSessionManager().getSelectedSession());
                fragment.saveSiteModeForSession(Components.instance.getSessionManager().getSelectedSession(), b);
                fragment.applyTabSettings(null, false);
                return null;
            });
            requestDesktop.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            SimpleBrowserMenuItem addToHomescreen = null;
            if (!BuildConfig.PRIVACY_FOCUSED) {
                // Only builds that are not privacy focused create this item, and it shows only
                // when the shortcut manager reports pinning support. In other builds the variable
                // stays null and is never added to the list.
                addToHomescreen = new SimpleBrowserMenuItem("Add to Homescreen", -1.0F, -1,  Toolbar::clearData);
                addToHomescreen.setVisible(() -> Components.instance.getShortcutManager().isPinningSupported());
            }

            BrowserMenuImageText share = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.Share),
            R.drawable.ic_menu_share, -1, -1, () -> {
                String url = (Components.instance.getSessionManager().getSelectedSession() != null) ?
                        Components.instance.getSessionManager().getSelectedSession().getUrl() : "";

                try {
                    // Sends the URL as plain text through a chooser. FLAG_ACTIVITY_NEW_TASK is set
                    // because startActivity runs on the stored context rather than on an Activity.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooserIntent = Intent.createChooser(intent, "Share With");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // When no app can take the share, the failure is only logged and the menu
                    // click still completes.
                    Log.INSTANCE.log(
                            Log.Priority.WARN,
                            "Reference-Browser",
                            e,
                            "No activity to share to found"
                    );
                }
                return null;
            });
            share.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuImageText find = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.Find),
            R.drawable.ic_menu_search, -1, -1, Toolbar::findInPage);
            find.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuImageText bookmark = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.AddBookmark),
            R.drawable.ic_menu_bookmark_add, -1,-1, () -> {
                // The bookmark work is posted to the UI thread as a BookmarkPageRunnable built
                // with this Toolbar.
                fragment.getActivity().runOnUiThread(new BookmarkPageRunnable(this));
                return null;
            });
            BrowserMenuImageText blockSite = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.BlockSite),
            R.drawable.ic_menu_block2, -1, -1, () -> {
                // Passes the selected page's title and URL to fragment.addBlockRule with the flag
                // set to true.
                String title = Components.instance.getSessionManager().getSelectedSession().getTitle();
                String url = Components.instance.getSessionManager().getSelectedSession().getUrl();
                if (fragment!=null)
                    fragment.addBlockRule(title, url, true);
                return null;
            });
            blockSite.setVisible(() -> Components.instance.getSessionManager().getSelectedSession() != null);

            BrowserMenuImageText bookmarks = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.Bookmarks),
                    R.drawable.ic_menu_bookmarks, -1, -1, () -> {
                        // The extended items call fragment methods: bookmarks calls
                        // clearSessionData, history calls clearHistory, blockManager calls
                        // applyPendingSettings and settings calls resetSettings.
                        fragment.clearSessionData();
                        return null;
                    });

            BrowserMenuImageText history = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.WebHistory),
                    R.drawable.ic_menu_clock, -1, -1, () -> {
                        fragment.clearHistory();

                        return null;
                    });

            BrowserMenuImageText blockManager = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.BlockManager),
                    R.drawable.ic_menu_block2, -1, -1, () -> {
                        fragment.applyPendingSettings();
                        return null;
                    });

            BrowserMenuImageText settings = new BrowserMenuImageText(AppController.instance.getLocalizedString(AppController.StringKey.Settings),
                    R.drawable.ic_menu_wrench, -1, -1, () -> {
                        fragment.resetSettings();
                        return null;
                    });

            // toolbarMenuItem is also null at this point during construction, so the icon row is
            // created every time as well.
            if (toolbarMenuItem==null) {
                // This is the icon row at the top of the menu. Forward is enabled only when a
                // session is selected and can go forward, while refresh, bookmark and stop are
                // always enabled.
                toolbarMenuItem = new BrowserMenuItemToolbar(new ArrayList<>(
                Arrays.asList(
                new BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_forward,
                        context.getResources().getString(R.string.forward),
                        R.color.photonWhite, () -> (Components.instance.getSessionManager().getSelectedSession() != null) &&
                        Components.instance.getSessionManager().getSelectedSession().getCanGoForward(),
                        Toolbar::goForward),
                new BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_refresh,
                        context.getResources().getString(R.string.refresh),
                        R.color.photonWhite, () -> true,
                        Toolbar::reload),
                new BrowserMenuItemToolbar.Button(
                        android.R.drawable.star_on,
                        context.getResources().getString(R.string.addBookmark),
                        R.color.photonWhite, () -> true,
                        () -> {
                            fragment.getActivity().runOnUiThread(new BookmarkPageRunnable(this));
                            return null;
                        }),
                new BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_stop,
                        context.getResources().getString(R.string.stop),
                        R.color.photonWhite, () -> true,
                        Toolbar::stopLoading)
                )
                ));
            }

            // The final order is: icon row, divider, Add Download, optional Get All Links,
            // Downloads, divider, Request Desktop, Share, Find, Block Site, optional Add to
            // Homescreen, Set Page as Home, and the extended items last.
            menuItems = new ArrayList<>(Arrays.asList(toolbarMenuItem, new BrowserMenuDivider(),
                addDownload));

            // Get All Links is added only when the ADVANCED_GETLINKS feature flag is set.
            if (FeatureConfig.ADVANCED_GETLINKS) {
                menuItems.add(getAll);
            }

            menuItems.addAll(new ArrayList<>(Arrays.asList(downloads,
                new BrowserMenuDivider(), requestDesktop, share, find,
                blockSite)));
            if (!BuildConfig.PRIVACY_FOCUSED)
                menuItems.add(addToHomescreen);
            menuItems.add(homePage);
            // The five extended entries are added only in EXTENDED_MENU builds, in the order
            // settings, media library, bookmarks, history, block manager.
            if (BuildConfig.EXTENDED_MENU) {
                menuItems.addAll(new ArrayList<>(Arrays.asList(settings, mediaLibrary,
                    bookmarks, history, blockManager)));
            }

        }
        // ToolbarIntegration turns the item list into the builder that the display toolbar uses to
        // show its menu.
        BrowserMenuBuilder menuBuilder = ToolbarIntegration.instance.createMenuBuilder(menuItems);

        // The display toolbar shows the security and tracking-protection indicators, with a
        // separator after them.
        toolbar.getDisplay_2().setIndicators(
                new ArrayList<>(Arrays.asList(DisplayToolbar.Indicators.SECURITY, DisplayToolbar.Indicators.TRACKING_PROTECTION)));
        toolbar.getDisplay_2().setDisplayIndicatorSeparator(true);
        toolbar.getDisplay_2().setMenuBuilder(menuBuilder);

        // Both the display view and the edit view get the same hint, so the prompt stays the same
        // when the user starts editing.
        toolbar.getDisplay_2().setHint("Search or URL");
        toolbar.getEdit().setHint("Search or URL");

        // Autocomplete always draws on the history storage, and it adds the shipped domains only
        // in ADVANCED_AUTOCOMPLETE builds.
        ToolbarAutocompleteFeature autocompleteFeature = new ToolbarAutocompleteFeature(toolbar, null);
        autocompleteFeature.addHistoryStorageProvider(Components.instance.getHistoryStorage());
        if (BuildConfig.ADVANCED_AUTOCOMPLETE)
            autocompleteFeature.addDomainProvider(domainsProvider);
        // toolbarFeature is assigned last, and start, stop and onBackPressed call it without a
        // null check.
        toolbarFeature = ToolbarIntegration.instance.createToolbarFeature(toolbar);
    }

    @Override
    public boolean onBackPressed() {
        // The back press counts as handled only when toolbarFeature reports that it consumed it.
        return toolbarFeature.onBackPressed();
    }

    @Override
    public boolean onHomePressed() {
        // Home presses are never handled here, so the caller always goes on with its own handling.
        return false;
    }

    /**
     * Declared with a null initializer, which Java runs before the constructor body. After
     * construction it holds the full list passed to the menu builder.
     */
    public ArrayList<BrowserMenuItem> menuItems = null;

    @Override
    public void start() {
        toolbarFeature.start();
    }

    @Override
    public void stop() {
        toolbarFeature.stop();
    }
}

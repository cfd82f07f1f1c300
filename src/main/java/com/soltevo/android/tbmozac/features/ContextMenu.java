/*
 * Builds the long-press menu for web content as a list of candidates, each pairing a check on the
 * hit result and tab state with an action, and hands that list to a ContextMenuFeature that start
 * and stop drive. Custom entries for saving, fetching all files, opening in tabs, bookmarking and
 * blocking surround the library's default entries, and defaults with the same purpose are filtered
 * out by id. The constructor needs BrowserComponents.instance and BrowserMenus.instance already
 * set. Download actions find the tab by matching the engine view's engine session against the
 * session manager's sessions.
 */
package com.soltevo.android.tbmozac.features;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import browser.core.app.engine.components.BrowserComponents;
import browser.core.app.engine.utils.HitResults;
import browser.core.app.engine.ResourceIds;
import browser.core.app.engine.BrowserMenus;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import mozilla.components.browser.engine.system.SystemEngineSession;
import mozilla.components.browser.engine.system.SystemEngineView;
import mozilla.components.browser.session.Session;
import mozilla.components.browser.state.state.SessionState;
import mozilla.components.browser.state.state.content.DownloadState;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.concept.engine.EngineView;
import mozilla.components.concept.engine.HitResult;
import mozilla.components.feature.contextmenu.ContextMenuCandidate;
import mozilla.components.feature.contextmenu.ContextMenuFeature;
import mozilla.components.feature.contextmenu.DefaultSnackbarDelegate;
import mozilla.components.feature.tabs.TabsUseCases;
import mozilla.components.support.base.feature.LifecycleAwareFeature;

public class ContextMenu implements LifecycleAwareFeature {

    public ContextMenuFeature feature;
    public ArrayList<ContextMenuCandidate> candidates;

    public Context context;
    public View anchorView;
    public EngineView engineView;

    /**
     * candidates must be built before the feature, because the feature is created with the
     * finished list.
     */
    public ContextMenu (Context c, FragmentManager fm, View anchor, EngineView eV)  {
        context = c;
        anchorView = anchor;
        engineView = eV;
        candidates = buildCandidates();
        feature = new ContextMenuFeature(fm, BrowserComponents.instance.getStore(), candidates, eV, BrowserComponents.instance.getContextMenuUseCases(), null);
    }

    /**
     * Entries are added in a fixed sequence: the custom save, image and open entries first, then
     * the remaining library defaults, then bookmark and block entries.
     */
    public ArrayList<ContextMenuCandidate> buildCandidates()    {
        final DefaultSnackbarDelegate delegate = new DefaultSnackbarDelegate();
        ArrayList<ContextMenuCandidate> cmc = new ArrayList<>();
        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.save_link", BrowserMenus.instance.getText(BrowserMenus.MenuText.SaveLink),
                (state, hitResult) -> {
                    return HitResults.isLink(hitResult);
                },
                (state, hitResult) -> {
                    // The downloads directory goes in the sixth argument and the page URL in the
                    // seventh, as in the get-all-files entry below; a null current session
                    // makes getId throw.
                    DownloadState dS = new DownloadState(HitResults.getLink(hitResult), "", "", 0L, "", Environment.DIRECTORY_DOWNLOADS, state.getContent().getUrl(), false, -1L, findCurrentSession().getId());
                    BrowserMenus.instance.download(dS, null);
                    return null;
                }
        ));

        // The library's save-image entry is created directly here, and the default list's
        // save_image id is dropped below so it does not appear twice.
        cmc.add(ContextMenuCandidate.Companion.createSaveImageCandidate(context, BrowserComponents.instance.getContextMenuUseCases()));

        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.get_all_files_from_link", BrowserMenus.instance.getText(BrowserMenus.MenuText.GetAllFilesFromLink),
                (state, hitResult) -> {
                    return HitResults.isLink(hitResult);
                },
                (state, hitResult) -> {
                    // Arguments six and seven match save link, so
                    // downloadAllFiles receives the downloads directory and page URL in the
                    // same slots.
                    DownloadState dS = new DownloadState(HitResults.getLink(hitResult), "", "", 0L, "", Environment.DIRECTORY_DOWNLOADS, state.getContent().getUrl(), false, -1L, findCurrentSession().getId());
                    BrowserMenus.instance.downloadAllFiles(dS);
                    return null;
                }
        ));
        // Each open action captures its own TabsUseCases reference, fetched when the list is
        // built.
        final TabsUseCases newTabUseCases = BrowserComponents.instance.getTabsUseCases();
        cmc.add(new ContextMenuCandidate("mozac.feature.contextmenu.open_in_new_tab",
                context.getString(ResourceIds.string.mozac_feature_contextmenu_open_link_in_new_tab),
                (state, hitResult) -> {
                    // Hidden in private tabs, while the private-tab entry below shows for any
                    // link, so a private tab offers only the private option.
                    return (HitResults.isLink(hitResult) && !state.getContent().getPrivate());
                },
                (state, hitResult) -> openLinkInNewTab(newTabUseCases, state, hitResult)));
        final TabsUseCases privateTabUseCases = BrowserComponents.instance.getTabsUseCases();
        cmc.add(new ContextMenuCandidate("mozac.feature.contextmenu.open_in_private_tab",
                context.getString(ResourceIds.string.mozac_feature_contextmenu_open_link_in_private_tab),
                (state, hitResult) -> HitResults.isLink(hitResult),
                (state, hitResult) -> openLinkInPrivateTab(privateTabUseCases, state, hitResult)));
        final TabsUseCases imageTabUseCases = BrowserComponents.instance.getTabsUseCases();
        cmc.add(new ContextMenuCandidate("mozac.feature.contextmenu.open_image_in_new_tab",
                context.getString(ResourceIds.string.mozac_feature_contextmenu_open_image_in_new_tab),
                (state, hitResult) -> HitResults.isImage(hitResult),
                (state, hitResult) -> openLink(imageTabUseCases, state, hitResult)));
        // The defaults get the anchor view and snackbar delegate for entries that show feedback.
        List<ContextMenuCandidate> candidates = ContextMenuCandidate.Companion.defaultCandidates(context, BrowserComponents.instance.getTabsUseCases(), BrowserComponents.instance.getContextMenuUseCases(), anchorView, delegate);
        List<ContextMenuCandidate> filteredCandidates = new ArrayList<ContextMenuCandidate>();
        for (int i=0; i<candidates.size(); i++) {
            // Removes the five default ids that the custom entries replace; every other default is
            // kept in its original order and appended after the custom entries.
            if (!candidates.get(i).getId().equals("mozac.feature.contextmenu.download_link") && !candidates.get(i).getId().equals("mozac.feature.contextmenu.save_image") && !candidates.get(i).getId().equals("mozac.feature.contextmenu.open_in_new_tab") && !candidates.get(i).getId().equals("mozac.feature.contextmenu.open_in_private_tab") && !candidates.get(i).getId().equals("mozac.feature.contextmenu.open_image_in_new_tab"))   {
                filteredCandidates.add(candidates.get(i));
            }
        }
        cmc.addAll(filteredCandidates);
        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.add_link_to_bookmarks", BrowserMenus.instance.getText(BrowserMenus.MenuText.AddLinkToBookmarks),
                (state, hitResult) -> {
                    return HitResults.isLink(hitResult);
                },
                (state, hitResult) -> {
                    // The title is the host from getHost when it contains a dot, otherwise "Link";
                    // a link whose host comes back as "localhost" has no dot and is titled "Link".
                    BrowserMenus.instance.addBookmark(validOrFallback(HitResults.getLink(hitResult),"Link"),HitResults.getLink(hitResult),null,null,1,false);
                    return null;
                }
        ));
        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.add_image_to_bookmarks", BrowserMenus.instance.getText(BrowserMenus.MenuText.AddImageToBookmarks),
                (state, hitResult) -> {
                    // Requiring an "http" prefix also admits "https" sources but rules out data
                    // and other schemes.
                    return (HitResults.isImage(hitResult) && hitResult.getSrc().startsWith("http"));
                },
                (state, hitResult) -> {
                    BrowserMenus.instance.addBookmark(validOrFallback(hitResult.getSrc(),"Image"),hitResult.getSrc(),null,null,1,false);
                    return null;
                }
        ));
        // Shown for every hit, so the value passed on is whatever getLink returns for that hit
        // type.
        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.block_url", BrowserMenus.instance.getText(BrowserMenus.MenuText.BlockUrl),
                (state, hitResult) -> true,
                (state, hitResult) -> blockUrl(state, hitResult)
        ));
        cmc.add(new ContextMenuCandidate(
                "mozac.feature.contextmenu.block_image", BrowserMenus.instance.getText(BrowserMenus.MenuText.BlockImage),
                (state, hitResult) -> HitResults.isImage(hitResult),
                (state, hitResult) -> blockImage(state, hitResult)
        ));
        return cmc;
    }

    /**
     * The tab is created with an empty URL under the current tab as parent and keeps its context
     * id; the link is then set on the returned object. Returns null, which the Kotlin caller
     * accepts as Unit.
     */
    public static Unit openLinkInNewTab(TabsUseCases useCases, SessionState state, HitResult hitResult) {
        useCases.getAddTab().
                invoke("", true, false,
                        state.getId(), EngineSession.LoadUrlFlags.Companion.none(),
                        state.getContextId(), null)
                .setUrl(HitResults.getLink(hitResult));
        return null;
    }

    /**
     * Unlike the normal-tab case, the link goes straight into the call and no context id is
     * passed.
     */
    public static Unit openLinkInPrivateTab(TabsUseCases useCases, SessionState state, HitResult hitResult) {
        useCases.getAddPrivateTab().
                invoke(HitResults.getLink(hitResult), true, true,
                        state.getId(), EngineSession.LoadUrlFlags.Companion.none(),
                        null);
        return null;
    }

    /**
     * Opens the image source in a tab of the same kind as the current one: private tabs get a
     * private tab, others a normal tab carrying the context id.
     */
    public static Unit openLink(TabsUseCases useCases, SessionState state, HitResult hitResult) {
        if (state.getContent().getPrivate())    {
            useCases.getAddPrivateTab().invoke(hitResult.getSrc(), true, true,
                    state.getId(), EngineSession.LoadUrlFlags.Companion.none(),
                    null);
        } else {
            useCases.getAddTab().
                    invoke("", true, true,
                            state.getId(), EngineSession.LoadUrlFlags.Companion.none(),
                            state.getContextId(), null)
                    .setUrl(hitResult.getSrc());
        }
        return null;
    }

    /**
     * The same string fills both arguments of block.
     */
    public static Unit blockUrl(SessionState state, HitResult hR) {
        String u= HitResults.getLink(hR);
        BrowserMenus.instance.block(u,u,true);
        return null;
    }

    public static Unit blockImage(SessionState state, HitResult hR) {
        String u = hR.getSrc();
        BrowserMenus.instance.block(u,u,true);      //do we need to extract source from html?
                                                                //seems fine to use it as is
        return null;
    }

    /**
     * The engine view must be a SystemEngineView or the cast throws. Sessions are matched by
     * identity of their engine session, and the result is null when none matches.
     */
    public Session findCurrentSession ()   {
        //can we do better than that?
        SystemEngineSession sEC=   ((SystemEngineView)(this.engineView)).getSession$browser_engine_system_release();
        Session sT = null;
        for (Session sess : BrowserComponents.instance.getSessionManager().getSessions()) {
            EngineSession sC = sess.getEngineSessionHolder$browser_session_release().getEngineSession();
            if (sC == sEC)  {
                sT = sess;
                return sT;
            }
        }
        return sT;
    }

    /**
     * start and stop just forward to the feature, so the owner must call them with its lifecycle.
     */
    @Override
    public void start() {
        feature.start();
    }

    @Override
    public void stop() {
        feature.stop();
    }

    /**
     * Returns the host only when it is non-null, non-empty and contains a dot; any other result
     * gives the fallback.
     */
    public final String validOrFallback (String link, String fallback)  {
        String tl = BrowserMenus.instance.getHost(link);
        if ((tl != null) && (!tl.equals("")) && (tl.contains(".")))   {
            return tl;
        }
        return fallback;
    }

}

/*
 * Handles the items of the fragment's browser context menu, acting on two URLs the fragment holds:
 * currentUrl for link actions and pendingUrl for image actions. Each item id maps to an action
 * whose ordinal picks a branch: download, copy, share, bookmark, block, show a toast or open
 * externally. Most branches first ask the host activity to confirm the URL and otherwise show a
 * failure toast. Copy and share branches instead refresh the host list when either URL is blocked.
 * Every path returns true, so the menu treats each item as handled.
 */
package app.browser3;

import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import app.browser.BaseBrowserActivity;
import app.util2.DownloadManager;
import app.menu.MenuActionMapper;
import app.receiver.ExternalOpener;
import app.text.UrlText;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;
import history.AppServices;
import toast.ToastHelper;

import mozilla.components.browser.state.state.content.DownloadState;

public final class BrowserMenuCallback implements MenuBuilder.Callback {
    /**
     * Source of the URLs, engine view and host activity that every branch uses.
     */
    public final MozacBrowserFragment fragment;

    public BrowserMenuCallback(MozacBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
        MozacBrowserFragment fragment = this.fragment;
        // The hit-test result is fetched and discarded; the branches read the URLs already stored
        // on the fragment instead.
        fragment.engineView.getWebView().getHitTestResult();
        // With no attached activity no branch can show dialogs or toasts, so the item is consumed
        // without action.
        if (fragment.getActivity() == null) {
            return true;
        }
        // The item id indexes the menu action values; the switch runs on the action's ordinal
        switch (MenuActionMapper.ordinal(android.support.v4.media.b_2._values$1()[item.getItemId()])) {
            case 0:
                // The toast also appears when showConfirm returns false, not only when pendingUrl
                // is null.
                if (fragment.pendingUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.pendingUrl)) {
                    // Arguments in order: the target URL, the page URL, the WebView's user agent
                    // and title, the flag false, and whatever the engine view has cached for the
                    // target.
                    fragment.getHostActivity().startDownload(fragment.pendingUrl, fragment.engineView.getCurrentUrl(), fragment.engineView.getWebView().getSettings().getUserAgentString(), fragment.engineView.getWebView().getTitle(), false, fragment.engineView.getCachedValue(fragment.pendingUrl));
                    return true;
                }
                ToastHelper.showCenterShort(fragment.getActivity(), fragment.getActivity().getString(R.string.couldNotDetectUrl));
                return true;
            case 1:
                // Tries currentUrl first. If it is null or not confirmed, it falls back to the
                // page URL itself, passed with the flag true, and shows the failure toast only
                // after both fail.
                if (fragment.currentUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.currentUrl)) {
                    fragment.getHostActivity().startDownload(fragment.currentUrl, fragment.engineView.getCurrentUrl(), fragment.engineView.getWebView().getSettings().getUserAgentString(), fragment.engineView.getWebView().getTitle(), false, fragment.engineView.getCachedValue(fragment.currentUrl));
                    return true;
                }
                if (fragment.engineView.getCurrentUrl() != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.engineView.getCurrentUrl())) {
                    fragment.getHostActivity().startDownload(fragment.engineView.getCurrentUrl(), fragment.engineView.getCurrentUrl(), fragment.engineView.getWebView().getSettings().getUserAgentString(), fragment.engineView.getWebView().getTitle(), true, fragment.engineView.getCachedValue(fragment.engineView.getCurrentUrl()));
                    return true;
                }
                ToastHelper.showCenterShort(fragment.getActivity(), fragment.getActivity().getString(R.string.couldNotDetectUrl));
                return true;
            // The page URL is read and ignored; only the link is passed to showToast.
            case 2: {
                String link = fragment.currentUrl;
                fragment.engineView.getCurrentUrl();
                fragment.showToast(link);
                return true;
            }
            case 3:
            case 10:
                // Copy is refused when either stored URL is blocked; the host list is refreshed
                // instead and no toast is shown.
                if (!fragment.getHostActivity().isBlocked(fragment.currentUrl) && !fragment.getHostActivity().isBlocked(fragment.pendingUrl)) {
                    // The text is chosen by the raw item id rather than by the ordinal the switch
                    // used: 3 copies currentUrl and 10 copies pendingUrl. With any other id
                    // nothing is copied, but the toast still appears.
                    if (item.getItemId() == 3) {
                        String textLink = fragment.currentUrl;
                        // The copy goes through runOnUiThread, which runs it at once when called
                        // on the UI thread and queues it otherwise.
                        fragment.getActivity().runOnUiThread(new CopyToClipboardTask(fragment, textLink));
                    } else if (item.getItemId() == 10) {
                        String imgAltTxt = fragment.pendingUrl;
                        fragment.getActivity().runOnUiThread(new CopyToClipboardTask(fragment, imgAltTxt));
                    }
                    ToastHelper.showCenterLong(fragment.getActivity(), fragment.getActivity().getString(R.string.textCopiedToClipboard));
                    return true;
                }
                fragment.getHostActivity().refreshList();
                return true;
            case 4:
                if (!fragment.getHostActivity().isBlocked(fragment.currentUrl) && !fragment.getHostActivity().isBlocked(fragment.pendingUrl)) {
                    // Sharing a link needs no confirmation, unlike the image branch below; a null
                    // currentUrl gives the share-failure toast.
                    if (fragment.currentUrl != null) {
                        FragmentActivity activity = fragment.getActivity();
                        String link = fragment.currentUrl;
                        DownloadManager.shareFile(activity, link, UrlText.shareTextFor(link));
                        return true;
                    }
                    ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.failureShareLink));
                    return true;
                }
                fragment.getHostActivity().refreshList();
                return true;
            case 5:
                if (!fragment.getHostActivity().isBlocked(fragment.currentUrl) && !fragment.getHostActivity().isBlocked(fragment.pendingUrl)) {
                    // Image sharing also requires showConfirm to return true; a decline gives the
                    // same failure toast as a null URL.
                    if (fragment.pendingUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.pendingUrl)) {
                        FragmentActivity activity = fragment.getActivity();
                        String image = fragment.pendingUrl;
                        DownloadManager.shareFile(activity, image, UrlText.shareTextFor(image));
                        return true;
                    }
                    ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.failureShareImage));
                    return true;
                }
                fragment.getHostActivity().refreshList();
                return true;
            case 6:
                if (fragment.currentUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.currentUrl)) {
                    Uri uri_b = Uri.parse(fragment.currentUrl);
                    String domain = uri_b.getHost();
                    if (uri_b.getPort() > 0) {
                        domain = android.support.v4.media.b_2.f(domain, ":").append(uri_b.getPort()).toString();
                    }
                    // The icon name is the hash of host:port plus .png. A URL with no host gets an
                    // empty icon name.
                    String imgName = domain == null ? "" : domain.hashCode() + ".png";
                    BaseBrowserActivity browser = fragment.getHostActivity();
                    String title = DownloadManager.extractFileName(fragment.currentUrl);
                    // A name that is null, empty or has no dot, such as page, is replaced by the
                    // fixed title Link.
                    if (title == null || title.equals("") || !title.contains(".")) {
                        title = "Link";
                    }
                    // Adds the entry as title, full URL and icon name.
                    browser.insertEntry(title, fragment.currentUrl, imgName);
                    return true;
                }
                ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.failureBookmarkLink));
                return true;
            case 7:
                if (fragment.pendingUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.pendingUrl)) {
                    Uri uri_a = Uri.parse(fragment.pendingUrl);
                    String domain2 = "";
                    // Unlike the link branch, this one guards a missing host: the icon name stays
                    // empty and hashing is skipped.
                    if (!(uri_a == null || uri_a.getHost() == null)) {
                        domain2 = uri_a.getHost();
                        if (uri_a.getPort() > 0) {
                            domain2 = android.support.v4.media.b_2.f(domain2, ":").append(uri_a.getPort()).toString();
                        }
                        domain2 = domain2.hashCode() + ".png";
                    }
                    BaseBrowserActivity browser2 = fragment.getHostActivity();
                    String title2 = DownloadManager.extractFileName(fragment.pendingUrl);
                    if (title2 == null || title2.equals("") || !title2.contains(".")) {
                        title2 = "Image";
                    }
                    browser2.insertEntry(title2, fragment.pendingUrl, domain2);
                    return true;
                } else {
                    ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.failureBookmarkImage));
                    return true;
                }
            case 8:
                break;
            case 9: {
                String image = fragment.pendingUrl;
                fragment.engineView.getCurrentUrl();
                fragment.showToast(image);
                return true;
            }
            case 11:
                // Hands off to ExternalOpener with only the activity; no URL from the fragment is
                // passed.
                ExternalOpener.open(fragment.getActivity());
                return true;
            case 12:
                if (fragment.currentUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.currentUrl)) {
                    Uri uri2 = Uri.parse(fragment.currentUrl);
                    // Host and port are read but unused; the entry is made from the full URL.
                    uri2.getHost();
                    if (uri2.getPort() > 0) {
                        uri2.getPort();
                    }
                    BaseBrowserActivity browser3 = fragment.getHostActivity();
                    String link = fragment.currentUrl;
                    // Passes the link as both arguments with the flag true;
                    // RememberChoiceClickListener makes the same call with false.
                    browser3.addDownload(link, link, true);
                    return true;
                }
                ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.CouldNotBlockLink));
                return true;
            case 13:
                if (fragment.pendingUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.pendingUrl)) {
                    Uri uri3 = Uri.parse(fragment.pendingUrl);
                    uri3.getHost();
                    if (uri3.getPort() > 0) {
                        uri3.getPort();
                    }
                    BaseBrowserActivity browser4 = fragment.getHostActivity();
                    String image = fragment.pendingUrl;
                    browser4.addDownload(image, image, true);
                    // Blocking the image ends the action here.
                    return true;
                }
                ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.CouldNotBlockImage));
                return true;
            // Ordinals past 13 are consumed without any action.
            default:
                return true;
        }
        // Case 8 continues here with a download of the link
        if (fragment.currentUrl != null && fragment.getHostActivity().showConfirm(fragment.getActivity(), fragment.currentUrl)) {
            // Only getUrl is read back from this state below.
            DownloadState state = new DownloadState(fragment.currentUrl, "", "", Long.valueOf(0L), "",
                    Environment.DIRECTORY_DOWNLOADS, fragment.engineView.getCurrentUrl(), false, -1L,
                    fragment.engineView.getCurrentSession().getId());
            BaseBrowserActivity browser = fragment.getHostActivity();
            String url = state.getUrl();
            AppServices appServices = AppServices.instance;
            // The shared WebView on AppServices is created on first use so that its user agent can
            // be passed.
            if (appServices.webView == null) {
                appServices.createWebView();
            }
            // Only the URL and user agent are given; the other five arguments are null.
            browser.showResults(url, null, null, null, appServices.webView.getSettings().getUserAgentString(), null, null);
        } else {
            ToastHelper.showCenterLong(fragment.getActivity(), fragment.getString(R.string.failureGetURLPath));
        }
        return true;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder builder) {
    }
}

/*
 * Runs one toolbar menu action, chosen by the actionId fixed at construction, each time invoke is
 * called. Most actions read the selected session's URL from the shared AppServices session manager
 * and pass it to the toolbar's browser fragment, its host activity or a share chooser. Only
 * actionId 10 yields a value, whether desktop mode is on; every other path returns null.
 */
package app.browser.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.browser3.AppContext;
import app.function.Observable;
import history.AppServices;

import com.soltevo.android.tbmozac.features.MozacFindInPage;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacToolbar;

import mozilla.components.browser.session.Session;
import mozilla.components.browser.state.selector.SelectorsKt;
import mozilla.components.browser.state.state.SessionState;
import mozilla.components.support.base.log.Log;

public final class ToolbarAction implements Observable<Boolean> {

    /**
     * Selects the branch in invoke; any value outside 0 to 10 falls to the default branch, which
     * saves the page like 3.
     */
    public final int actionId;

    public final MozacToolbar toolbar;

    public ToolbarAction(MozacToolbar toolbar, int actionId) {
        this.actionId = actionId;
        this.toolbar = toolbar;
    }

    @Override
    public final Boolean invoke() {
        switch (actionId) {
            case 0:
                // Passes the selected session's URL to handlePageUrl; any exception raised during
                // the lookup is swallowed.
                MozacBrowserFragment browserFragment = toolbar.browserFragment;
                if (browserFragment == null) {
                    return null;
                }
                try {
                    Session session = AppServices.instance.getSessionManager().getSelectedSession();

                    if (session != null) {
                        String url = session.getUrl();
                        browserFragment.getHostActivity().handlePageUrl(url);
                    }
                } catch (Exception e) {
                    // ignore
                }
                break;
            case 1:
                // url stays empty when no session is selected, so the shared text is empty.
                String url = "";
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    url = AppServices.instance.getSessionManager().getSelectedSession().getUrl();
                }
                Context context = toolbar.context;
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    // NEW_TASK is set because startActivity is called on toolbar.context, which
                    // need not be an Activity context.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooserIntent = Intent.createChooser(shareIntent, "Share With");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.INSTANCE.log(Log.Priority.WARN, "Reference-Browser", ex, "No activity to share to found");
                }
                break;
            case 2:
                // Shows the find bar and binds the feature to the store's tab; with a null custom
                // tab id the selector resolves to the selected tab.
                MozacFindInPage findInPageFeature = toolbar.browserFragment.findInPageFeature.get();
                SessionState state = SelectorsKt.findCustomTabOrSelectedTab(AppServices.instance.getStore().getState(), null);
                findInPageFeature.findInPageView.asView().setVisibility(View.VISIBLE);
                findInPageFeature.feature.bind(state);
                break;
            case 3:
                // SavePageTask is posted to the UI thread because it reads the WebView's URL and
                // title.
                toolbar.browserFragment.getActivity().runOnUiThread(new SavePageTask(toolbar));
                break;
            case 4:
                toolbar.browserFragment.engineView.getCurrentUrl();
                toolbar.showBlockDialog();
                break;
            // Assumes toolbar.context is an AppContext; any other context throws
            // ClassCastException.
            case 5:
                ((AppContext) toolbar.context).showHelp();
                break;
            case 6:
                toolbar.browserFragment.getHostActivity().openStartPage();
                break;
            case 7:
                toolbar.browserFragment.getHostActivity().openDownloads();
                break;
            case 8:
                // Loads the selected session's URL again in the fragment, or an empty URL when no
                // session is selected.
                url = "";
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    url = AppServices.instance.getSessionManager().getSelectedSession().getUrl();
                }
                toolbar.browserFragment.loadUrl(url, null);
                break;
            case 9:
                // url is the variable declared under case 1; a switch shares one scope, so it is
                // visible here but must be assigned before use.
                url = "";
                if (AppServices.instance.getSessionManager().getSelectedSession() != null) {
                    url = AppServices.instance.getSessionManager().getSelectedSession().getUrl();
                }
                if (toolbar.browserFragment != null) {
                    toolbar.browserFragment.getHostActivity().openPageUrl(url);
                }
                break;
            case 10:
                // getSelectedSessionOrThrow throws when nothing is selected; the result is true if
                // either the session or the engine view reports desktop mode.
                boolean qmode = AppServices.instance.getSessionManager().getSelectedSessionOrThrow().getDesktopMode();
                return qmode || toolbar.browserFragment.engineView.getDesktopMode() ;
            default:
                toolbar.browserFragment.getActivity().runOnUiThread(new SavePageTask(toolbar));
                break;
        }

        return null;
    }

}

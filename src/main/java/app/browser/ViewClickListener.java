package app.browser;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.main.SaveFileToolbarAction;
import com.soltevo.android.tbmozac.view.MozacToolbar;

import app.browser3.AppContext;
import app.browser3.BlockToolbarAction;
import app.browser3.MenuToolbarAction;
import history.AppServices;
import app.util2.DownloadManager;

/**
 * Dispatches one click handler by mode, with the target object's type fixed by that mode: a list
 * activity for 0, a browser fragment or toolbar action for 1 to 4, a dialog for 5, and an activity
 * for any other mode. Each case casts the target, so a mismatched pair throws ClassCastException.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ViewClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                BaseListActivity act = (BaseListActivity) target;
                // Reattaches the list to its host activity, then hides the load-more button.
                act.attachActivity(act.hostActivity);
                act.loadMoreButton.setVisibility(View.GONE);
                break;
            case 1:
                MozacBrowserFragment fragment1 = (MozacBrowserFragment) target;
                MozacToolbar toolbar1 = fragment1.toolbarView;
                fragment1.engineView.getCurrentUrl();
                // Modes 1 and 4 both show the toolbar's block dialog; they differ only in how the
                // fragment is reached.
                toolbar1.showBlockDialog();
                break;
            case 2:
                Fragment fragment = ((MenuToolbarAction) target).fragment;
                // The drawer opens from the start edge, with animation, only when the fragment is
                // attached and its activity's drawer exists.
                if ((fragment.getActivity() != null) && (((AppContext)fragment.getActivity()).drawerLayout!=null))
                {
                    ((AppContext)fragment.getActivity()).drawerLayout.openDrawer(Gravity.START, true);
                }
                break;
            case 3:
                MozacBrowserFragment fragment3 = ((SaveFileToolbarAction) target).fragment;
                String useragent=fragment3.engineView.getWebView().getSettings().getUserAgentString();
                if( (fragment3.engineView.getCurrentUrl()!=null) && fragment3.engineView.getOkyWebResources().fragments.containsKey(fragment3.engineView.getCurrentUrl()))
                {
                    MozacBrowserFragment.EmptyHolder h= fragment3.engineView.getOkyWebResources().fragments.get(fragment3.engineView.getCurrentUrl());

                    // Either branch reloads the selected session's address with the web view's
                    // current user agent string.
                    fragment3.loadUrl(AppServices.instance.getSessionManager().getSelectedSession().getUrl(),useragent);
                }
                else
                fragment3.loadUrl(AppServices.instance.getSessionManager().getSelectedSession().getUrl(),useragent);
                break;
            case 4:
                MozacBrowserFragment fragment4 = ((BlockToolbarAction) target).fragment;
                MozacToolbar toolbar4 = fragment4.toolbarView;
                fragment4.engineView.getCurrentUrl();
                toolbar4.showBlockDialog();

                break;
            case 5:
                ((Dialog) target).cancel();
                break;
            default:
                // Any other mode opens a fixed external page in the target activity through
                // DownloadManager.openUrl.
                DownloadManager.openUrl((Activity) target, "http://www.google.com/policies/privacy/partners/", null, false);
                break;
        } // switch
    } // onClick
} // class

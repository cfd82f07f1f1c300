/*
 * Callback invoked with one value whose meaning depends on kind: an Integer display cutout mode, a
 * Boolean full-screen flag, or a Boolean desktop-mode flag. The first two act on a
 * MozacBrowserFragment passed as the handler, the third on a MozacToolbar. Every kind returns
 * null.
 */
package app.browser3;

import android.os.Build;
import android.view.WindowManager;

import app.function.ValueMapper;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacToolbar;

import app.browser4.WebViewClientAccess;
import app.util.UtilBase;
import app.video.StartupTask;
import history.AppServices;

import mozilla.components.browser.session.Session;
import mozilla.components.support.base.feature.UserInteractionHandler;

public final class BrowserCallback implements ValueMapper
{
    public final int kind;
    /**
     * Cast to MozacBrowserFragment for kinds 0 and 1 and to MozacToolbar otherwise, so the handler
     * must match the kind.
     */
    public final UserInteractionHandler handler;

    public BrowserCallback(UserInteractionHandler handler, int kind)
    {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object input)
    {
        Object obj = null;
        switch(this.kind)
        {
            case 0:
                {
                    Object cutoutArg = input;
                    UserInteractionHandler userInteractionHandler = this.handler;
                    MozacBrowserFragment browserFragment = (MozacBrowserFragment) userInteractionHandler;
                    Integer cutoutMode = (Integer) cutoutArg;

                    boolean z = MozacBrowserFragment.fullScreenActive;
                    browserFragment.getClass();
                    int mode = cutoutMode.intValue();
                    int i = Build.VERSION.SDK_INT;
                    // Cutout mode is only applied on API 28 and above; on older versions the value
                    // is ignored.
                    if(i >= 28)
                    {
                        WindowManager.LayoutParams attributes = browserFragment.requireActivity().getWindow().getAttributes();
                        androidx.core.view.b_2.t(attributes, mode);
                    }
                    obj = null;

                }
                break;

            case 1:
                {
                    Object fullScreenArg = input;
                    UserInteractionHandler userInteractionHandler = this.handler;
                    MozacBrowserFragment fragment = (MozacBrowserFragment) userInteractionHandler;

                    boolean z = MozacBrowserFragment.fullScreenActive;
                    fragment.getClass();
                    // The Boolean is unboxed, so a null input throws NullPointerException.
                    fragment.setFullScreen(((Boolean) fullScreenArg).booleanValue());
                    obj = null;

                }
                break;

            default:
                {
                    Object desktopArg = input;
                    UserInteractionHandler userInteractionHandler = this.handler;
                    MozacToolbar mozacToolbar = (MozacToolbar) userInteractionHandler;
                    Session selectedSession;
                    UtilBase.NamedExecutor namedExecutor;
                    Boolean desktopMode = (Boolean) desktopArg;
                    mozacToolbar.getClass();
                    boolean booleanValue = desktopMode.booleanValue();
                    AppServices appServices = AppServices.instance;
                    // Asks the engine to request the desktop site for the selected session. It
                    // then sets wide viewport and overview mode on the WebView to the same flag,
                    // so true loads pages zoomed out to their full width.
                    appServices.getSessionUseCases().getRequestDesktopSite().invoke(Boolean.valueOf(booleanValue), appServices.getSessionManager().getSelectedSession());
                    MozacBrowserFragment fragment2 = mozacToolbar.browserFragment;
                    fragment2.engineView.getWebView().getSettings().setUseWideViewPort(booleanValue);
                    fragment2.engineView.getWebView().getSettings().setLoadWithOverviewMode(booleanValue);
                    selectedSession = AppServices.instance.getSessionManager().getSelectedSession();
                    booleanValue = desktopMode.booleanValue();
                    namedExecutor = WebViewClientAccess.logger;
                    // StartupTask then runs on a new background thread with the selected session
                    // and the same flag.
                    new Thread(new StartupTask(selectedSession, 1, booleanValue)).start();
                    obj = null;

                }
                break;

        }
        return obj;
    }
}

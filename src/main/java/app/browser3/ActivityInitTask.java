/*
 * Runs activity startup as a three-step chain of itself. Step 0 hands work to the activity's
 * executor. Step 1 touches the session manager on that background thread and posts step 2 back to
 * the UI thread. Step 2 wires session autosave, adds the browser fragment on a fresh start, then
 * initializes views and listeners. Each step creates the next task with the same activity and
 * saved state, so the order is fixed and only the kind changes.
 */
package app.browser3;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

import history.AppServices;

import java.util.concurrent.TimeUnit;

import mozilla.components.browser.session.storage.AutoSave;
import mozilla.components.browser.session.storage.SessionStorage;

public final class ActivityInitTask implements Runnable
{
    public final BrowserActivity activity;
    /**
     * Step selector: 0 starts the chain, 1 is the background step, and any other value runs the UI
     * step.
     */
    public final int kind;
    public final Bundle savedState;

    public ActivityInitTask(BrowserActivity activity, Bundle savedState, int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.savedState = savedState;
    }

    @Override
    public final void run()
    {
        switch(kind)
        {
            case 0:
                {
                    BrowserActivity activity = this.activity;
                    Bundle savedState = this.savedState;
                    activity.executor.execute(new ActivityInitTask(activity, savedState, 1));

                }
                break;

            case 1:
                {
                    BrowserActivity activity = this.activity;
                    Bundle savedState = this.savedState;
                    // Called on the executor thread so the session manager is fetched there before
                    // the UI step needs it; the returned value is discarded.
                    AppServices.instance.getSessionManager();
                    activity.runOnUiThread(new ActivityInitTask(activity, savedState, 2));

                }
                break;

            default:
                {
                    AutoSave autoSave;
                    FragmentManager fragmentManager;
                    BrowserActivity activity = this.activity;
                    Bundle savedState = this.savedState;
                    SessionStorage sessionStorage = AppServices.instance.sessionStorage;
                    // Autosave is only set up when session storage exists. It then saves at most
                    // every 2000 ms, when the process goes to the background, and when sessions
                    // change.
                    if(sessionStorage != null)
                    {
                        AppServices appServices = AppServices.instance;
                        autoSave = sessionStorage.autoSave(appServices.getSessionManager(), 2000L, TimeUnit.MILLISECONDS);
                        autoSave.whenGoingToBackground(ProcessLifecycleOwner.get().getLifecycle());
                        autoSave.whenSessionsChange();
                    }
                    // A null bundle means a fresh start. On recreation the fragment manager
                    // restores the existing fragment, so no new one is added.
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state was saved.
                    if(savedState == null)
                    {
                        fragmentManager = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        MozacBrowserFragment browserFragment = new MozacBrowserFragment();
                        activity.browserFragment = browserFragment;
                        transaction.replace(R.id.fragment_layout, browserFragment);
                        transaction.commitAllowingStateLoss();
                    }
                    // Runs after the fragment transaction is queued, not necessarily after it has
                    // executed.
                    activity.initViews();
                    activity.initListeners();

                }
                break;

        }
    }
}

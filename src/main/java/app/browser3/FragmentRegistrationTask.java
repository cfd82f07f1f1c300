package app.browser3;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import app.thread.MainThread;

/**
 * Posts the blocked-content badge update (TrackingIndicatorUpdater) for the fragment to the main
 * thread through MainThread.post2, instead of running it inline.
 */
public final class FragmentRegistrationTask implements Runnable
{
    public final MozacBrowserFragment fragment;

    public FragmentRegistrationTask(MozacBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        boolean z = MozacBrowserFragment.fullScreenActive;
        MozacBrowserFragment fragment = this.fragment;
        fragment.getClass();
        MainThread.post2(new TrackingIndicatorUpdater(fragment));
    }
}

/*
 * Waits one second on the thread that runs it, then posts a toolbar indicator refresh to the
 * fragment's UI thread. The refresh only runs when the toolbar views exist and a session is
 * selected.
 */
package app.browser3;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import history.AppServices;

public final class DelayedUiTask implements Runnable
{
    public final MozacBrowserFragment fragment;

    public DelayedUiTask(MozacBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        try
        {
            // An interrupt just ends the wait early; the refresh is still posted.
            Thread.sleep(1000L);
        }
        catch(InterruptedException e)
        {
        }
        // Any exception here is swallowed and no refresh happens, for example when the fragment's
        // activity is gone.
        try
        {
            MozacBrowserFragment fragment = this.fragment;

            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    DelayedUiTask task = DelayedUiTask.this;
                    MozacBrowserFragment current = task.fragment;
                    // Checked on the UI thread at run time, since the views or selected session
                    // may have changed during the delay.
                    if(current.browserToolbar != null && current.toolbarView != null
                            && AppServices.instance.getSessionManager().getSelectedSession() != null)
                    {
                        task.fragment.toolbarView.updateIndicators();
                    }
                }
            });

        }
        catch(Exception e)
        {
        }
    }
}

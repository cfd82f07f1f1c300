/*
 * Runnable that re-lists the browser's current directory through refreshList and turns any
 * exception that escapes into a long toast at the top.
 */
package downloads.ui;

import toast.ToastHelper;

public final class RefreshListTask implements Runnable
{
    public final FileBrowserActivity activity;

    public RefreshListTask(final FileBrowserActivity browser){
        activity = browser;
    }

    @Override
    public void run() {

        FileBrowserActivity browser = activity;

        try{
            browser.refreshList();
        }catch(Exception e){
            ToastHelper.showTopLong(activity, "Could not refresh list: " + e);
        }
    }
};

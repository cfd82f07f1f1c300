/*
 * Submitted to the fragment's browserExecutor by RememberAgentClickListener. Under the fragment
 * lock it asks the host activity whether an entry exists for the URL and user agent; if none does,
 * it posts a toast of the URL to the main thread.
 */
package app.browser3;

import app.thread.MainThread;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class UrlLoadTask implements Runnable {
    public final MozacBrowserFragment fragment;
    public final String url;
    /**
     * Always null; passed as the middle argument of containsEntry.
     */
    public final String extra;
    public final String userAgent;

    public UrlLoadTask(MozacBrowserFragment fragment, String url, String userAgent) {
        this.fragment = fragment;
        this.url = url;
        this.extra = null;
        this.userAgent = userAgent;
    }

    @Override
    public final void run() {
        synchronized (fragment.lock) {
            if (!fragment.getHostActivity().containsEntry(url, extra, userAgent)) {
                // Only the check holds the lock; the toast runs later on the main thread without
                // it.
                MainThread.post2(new Runnable() {
                    @Override
                    public final void run() {
                        UrlLoadTask task = UrlLoadTask.this;
                        MozacBrowserFragment fragment = task.fragment;
                        boolean remembered = MozacBrowserFragment.fullScreenActive;
                        fragment.showToast(task.url);
                    }
                });
            }
        }
    }
}

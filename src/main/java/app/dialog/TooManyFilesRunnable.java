/*
 * Shows a short centered toast saying too many files are selected; as a Runnable it can be posted
 * to the UI thread.
 */
package app.dialog;

import com.soltevo.android.tdmpro.R;

import toast.ToastHelper;

/**
 * Shows a toast that too many files are selected.
 */
public final class TooManyFilesRunnable implements Runnable {

    public final UrlGrabberActivity activity;

    public TooManyFilesRunnable(UrlGrabberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ToastHelper.showCenterShort(activity, activity.getResources().getString(R.string.tooManyFilesSelected));
    }
}

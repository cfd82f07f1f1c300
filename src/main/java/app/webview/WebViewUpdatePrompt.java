/*
 * Runnable that shows a confirm dialog built from the WebViewUpdate title and instructions
 * strings. OK opens the store page for the WebView package through DownloadManager, while Cancel
 * is given a null listener.
 */
package app.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;

import app.dialog2.DialogHelper;
import app.util2.DownloadManager;

import com.soltevo.android.tdmpro.R;

public final class WebViewUpdatePrompt implements Runnable {
    public final Activity activity;
    /**
     * Package name whose store page the OK button opens.
     */
    public final String webViewPackage = "com.google.android.webview";

    public WebViewUpdatePrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity act = this.activity;
        String title = act.getString(R.string.WebViewUpdate);
        SpannableString msg = new SpannableString(act.getString(R.string.WebViewUpdateInstructions));
        DialogHelper.showConfirmDialog(title, msg, this.activity, act.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Reads the outer fields at click time, so the link uses the activity the
                        // prompt was built with.
                        DownloadManager.openUrl(WebViewUpdatePrompt.this.activity,
                                DownloadManager.getMarketUrl(WebViewUpdatePrompt.this.webViewPackage),
                                null, false);
                    }
                },
                act.getString(R.string.cancel), null, false, -1);
    }
}

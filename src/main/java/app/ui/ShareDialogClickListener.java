/*
 * Leaves the download prompt by handing its URL elsewhere, then dismisses the dialog and finishes
 * the prompt activity. Action 0 sends the URL as plain text to the file manager activity. Any
 * other action opens it in the web browser activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.soltevo.android.td.main.DownloadQueueActivity;
import app.util2.DownloadManager;
import registry.ActivityRegistry;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener {
    public final DownloadPromptActivity owner;
    public ShareDialogClickListener(DownloadPromptActivity owner, int action) { this.action = action;
this.owner = owner; }
    @Override public final void onClick(DialogInterface dialog, int which) { switch (action) { case 0:  {
                Intent intent = new Intent(owner.getBaseContext(), ActivityRegistry.fileManagerActivity); intent.setAction("android.intent.action.SEND");
                // The URL is used as both subject and text, and the extra named userAgent carries
                // the request's cookie. The URL is also stored in DownloadQueueActivity.shareText.
                intent.setType("text/plain"); intent.putExtra("android.intent.extra.SUBJECT", owner.downloadInfo.url); intent.putExtra("android.intent.extra.TEXT", owner.downloadInfo.url); intent.putExtra("searchNow", true); intent.putExtra("userAgent", owner.configBuilder.request.cookie); intent.putExtra("referer", owner.downloadInfo.referrer); intent.putExtra("removeFromRecents", owner.textShared); DownloadQueueActivity.shareText = owner.downloadInfo.url;
                owner.startActivity(intent); if(dialog != null) dialog.dismiss();
                owner.finish();
                break; }
            default:  { DownloadManager.openUrl(owner, owner.downloadInfo.url, ActivityRegistry.webBrowserActivity, true); if(dialog != null) dialog.dismiss(); owner.finish(); } }
    }
    public final int action;
}

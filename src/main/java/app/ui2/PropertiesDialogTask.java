/*
 * Builds a plain-text summary of a download, one padded label and value per line, and shows it in
 * a dialog with a single OK button. The directory is resolved through the file system, and the
 * URL, webpage, size and date lines appear only when their values pass the checks below. The Max
 * Downloaders and Max Speed lines always appear.
 */
package app.ui2;

import android.app.Activity;
import android.text.SpannableString;

import androidx.appcompat.app.AlertDialog;

import com.soltevo.android.tdmpro.R;

import app.dialog2.DialogHelper;
import app.download.DownloadTask2;
import app.download.DownloadUtils;
import app.menu.BaseActivity;
import app.util2.DownloadManager;
import di.ServiceLocator;
import app.file.ManagedFile;
import app.time.Transform;

public final class PropertiesDialogTask implements Runnable
{
    private final Activity activity;
    private final DownloadTask2 nodeInfo;

    public PropertiesDialogTask(BaseActivity baseActivity, DownloadTask2 downloadReport)
    {
        nodeInfo = downloadReport;
        activity = baseActivity;
    }

    @Override
    public final void run()
    {
        DownloadTask2 download = nodeInfo;
        String dir;
        try
        {
            // Any exception while resolving or closing the directory leaves dir empty, and the
            // Directory line still appears with no value.
            String filePath = download.request.directory;
            ManagedFile dirFile = DownloadManager.getFileSystem().newFile(filePath);
            dir = dirFile.getAbsolutePath2();
            dirFile.close();
        }
        catch (Exception exception)
        {
            dir = "";
        }

        String text = DownloadUtils.padLabel("Filename") + download.request.fileName + "\n";
        text = text + DownloadUtils.padLabel("Directory");
        text = text + dir + "\n";

        String url = download.request.url;
        // Null URLs and URLs that begin with "data:" get no URL line.
        if (url != null && !url.startsWith("data:")) {
            text = text + DownloadUtils.padLabel("URL");
            text = text + download.request.url + "\n";
        }
        String webPage = download.info.fileName;
        // The value of info.fileName appears under Webpage unless it is null or "about:blank".
        if (webPage != null && !webPage.equals("about:blank")) {
            text = text + DownloadUtils.padLabel("Webpage");
            text = text + webPage + "\n";
        }
        // Long.MAX_VALUE is treated as no known size. Otherwise the line shows the formatted size
        // followed by the raw count, for example "… (1536 bytes)".
        if (download.info.downloadedBytes != Long.MAX_VALUE)
        {
            text = text + DownloadUtils.padLabel("Size");
            long size = download.info.downloadedBytes;
            String fileSize = DownloadManager.formatSize(2, size);
            text = text + fileSize + " (";
            text = text + size + " bytes)\n";
        }

        // request.mimeType is passed through the Transform service from ServiceLocator and printed
        // under the Date label.
        if (download.request.mimeType != null) {
            text = text + DownloadUtils.padLabel("Date");
            text = text + ((Transform) ServiceLocator.getInstance().get(Transform.class)).transform(download.request.mimeType) + "\n";
        }

        text = text + DownloadUtils.padLabel("Max Downloaders");
        // The Max Downloaders label shows options.retryCount.
        text = text + download.options.retryCount + "\n";
        text = text + DownloadUtils.padLabel("Max Speed");
        // The false value doubles as the last argument of showSpannableDialog.
        boolean uploadSpeed = false;
        // The speed limit is formatted with the same false value that is later passed to the
        // dialog.
        text += DownloadUtils.formatSpeed(uploadSpeed, download.options.speedLimit) + "\n";

        SpannableString propertiesText = new SpannableString(text);

        // display download properties
        String title = activity.getString(R.string.properties);
        String okText = "OK";
        // The OK button has no listener, so pressing it only closes the dialog. The icon is set on
        // the dialog that showSpannableDialog returns.
        AlertDialog alertDialog2 = DialogHelper.showSpannableDialog(title, propertiesText, activity,okText, null, false, uploadSpeed);
        alertDialog2.setIcon(R.drawable.ic_menu_properties);
    }
}

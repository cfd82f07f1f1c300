/*
 * Computes the MD5, SHA-1 and SHA-256 digests of a download's file in doInBackground, then
 * dismisses the progress dialog and shows the three digests in upper case in onPostExecute. The
 * digests pass between the two phases through the three string fields. AsyncTask runs
 * onPostExecute only after doInBackground returns, so the fields are complete by the time they are
 * read.
 */
package app.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import app.browser.DialogCancelListener;
import app.browser.DialogDismissClickListener;
import app.dialog2.DialogHelper;
import app.download.DownloadTask2;
import app.fileops.StorageFile;
import app.util2.DownloadManager;

import java.io.FileInputStream;

public final class ChecksumTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Each digest stays empty until doInBackground sets it, so a digest that is never computed
     * shows as its label alone, for example "SHA256: ".
     */
    private String md5 = "";
    private String sha256 = "";
    private String sha1 = "";
    private final Activity activity;
    private final DownloadTask2 report;
    private final ProgressDialog progressDialog;

    public ChecksumTask(DownloadTask2 download, ProgressDialog progressDialog, Activity activity, Handler handler)
    {
        this.report = download;
        this.progressDialog = progressDialog;
        this.activity = activity;
    }

    @Override
    public final Void doInBackground(Void[] voids)
    {
        DownloadTask2 download = report;
        try
        {
            // Each digest opens a new StorageFile on the same path, so each hash reads the whole
            // file from its first byte. The stream is cast to FileInputStream before it goes to
            // computeHash.
            StorageFile storageFile = new StorageFile(download.request.getFilePath());
            md5 = DownloadManager.computeHash((FileInputStream) storageFile.openInputStream(), "MD5").toUpperCase();
            storageFile.close();

            StorageFile storageFile2 = new StorageFile(download.request.getFilePath());
            sha1 = DownloadManager.computeHash((FileInputStream) storageFile2.openInputStream(), "SHA-1").toUpperCase();
            storageFile2.close();

            StorageFile storageFile3 = new StorageFile(download.request.getFilePath());
            sha256 = DownloadManager.computeHash((FileInputStream) storageFile3.openInputStream(), "SHA-256").toUpperCase();
            storageFile3.close();
        }
        catch (Exception unused)
        {
        }
        // An exception at any step ends hashing there: digests computed earlier keep their values,
        // later ones stay empty, and onPostExecute still runs.
        return null;
    }

    @Override
    public final void onPostExecute(Void aVoid)
    {
        try
        {
            // Any exception from dismissing the progress dialog is dropped, so the result dialog
            // is still built and shown.
            progressDialog.dismiss();
        }
        catch (Exception unused)
        {
        }

        String md5 = this.md5;
        String sha1 = this.sha1;
        String sha256 = this.sha256;

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity).create();
        alertDialog.setIcon(R.drawable.ic_checkbox);
        DialogHelper.applyDialogSize(activity, alertDialog);

        
        // Container with id 1005 and 48-pixel padding that stacks the three digest rows one under
        // another.
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setId(1005);
        relativeLayout.setPadding(48, 48, 48, 48);

        TextView textView = new TextView(activity);
        textView.setTextSize(14.0f);

        TextView textView2 = new TextView(activity);
        textView2.setTextSize(14.0f);
        TextView textView3 = new TextView(activity);
        textView3.setTextSize(14.0f);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row takes the full width and only
        // the height of its text.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -2);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-1, -2);

        // Rule 10 is ALIGN_PARENT_TOP, which pins the MD5 row to the top of the container.
        layoutParams.addRule(10);
        relativeLayout.addView(textView, layoutParams);
        textView.setId(R.id.report_nr_retrys_item);

        // Rule 3 is BELOW. It reads textView's id, which is set on the line before, so setId must
        // stay ahead of this call or the row has no anchor.
        layoutParams2.addRule(3, textView.getId());
        relativeLayout.addView(textView2, layoutParams2);
        textView2.setId(R.id.wrom);

        // Same ordering as above: the SHA256 row is anchored below the SHA1 row through the id
        // just set on textView2.
        layoutParams3.addRule(3, textView2.getId());
        relativeLayout.addView(textView3, layoutParams3);
        textView3.setId(R.id.display_date_item);

        alertDialog.setView(relativeLayout);
        alertDialog.setTitle("Checksum");
        textView.setText("MD5: " + md5);
        textView2.setText("SHA1: " + sha1);
        textView3.setText("SHA256: " + sha256);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok),
                new DialogDismissClickListener(alertDialog, 2));

        alertDialog.setOnCancelListener(new DialogCancelListener(alertDialog,1));

        // Touches outside the dialog do not close it, so it closes only through OK or the back
        // key.
        alertDialog.setCanceledOnTouchOutside(false);
        Activity activity = this.activity;
        // The dialog is shown only while the activity is not finishing, because showing a dialog
        // on the window of a finishing activity can throw.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

}

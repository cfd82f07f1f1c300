/*
 * On confirm, renames the file at originalPath to the typed name inside folder; on success it
 * points the entry's filepath at the new location and redraws the list. Failures show as toasts: a
 * false result from rename shows one message, and any exception shows another that carries the
 * exception's message.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltevo.android.tdmpro.R;

import java.util.HashMap;

import app.fileops.StorageFile;
import toast.ToastHelper;

/**
 * Renames a file to the entered name and updates its entry in the result list.
 */
public final class RenameClickListener implements DialogInterface.OnClickListener {

    public final UrlGrabberActivity activity;
    public final EditText editText;
    public final String originalPath;
    public final String folder;
    public final HashMap fileInfo;

    public RenameClickListener(UrlGrabberActivity activity, EditText editText, String originalPath, String folder, HashMap fileInfo) {
        this.activity = activity;
        this.editText = editText;
        this.originalPath = originalPath;
        this.folder = folder;
        this.fileInfo = fileInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        try {
            String fname = "" + editText.getText();
            String oldPath = originalPath;
            // Example: folder /storage/Download and name clip.mp4 give /storage/Download/clip.mp4;
            // the name is used as typed, with no trimming.
            String newPath = folder + "/" + fname;
            StorageFile f = new StorageFile(oldPath);
            boolean res = f.rename(newPath);
            f.close();
            if (!res) {
                ToastHelper.showCenterShort(activity, activity.getResources().getString(R.string.failureRename) + " " + activity.getResources().getString(R.string.error));
            } else {
                // The map is edited in place rather than replaced, so anything holding this same
                // map sees the new path.
                fileInfo.remove("filepath");
                fileInfo.put("filepath", folder + "/" + fname);
                if (activity.resultAdapter != null) {
                    // The adapter refresh goes through runOnUiThread because list views must be
                    // changed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.resultAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Exception e) {
            ToastHelper.makeToast(activity, 81, 0, activity.getResources().getString(R.string.failureRename) + " " + e.getMessage());
        }
    }
}

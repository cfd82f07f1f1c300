/*
 * Creates a folder, named by the dialog's text field, inside the browser's current directory when
 * the New Folder dialog's OK button is pressed. The work runs as a Runnable on the activity's
 * executor. Afterwards a RefreshListTask is posted to the main thread so the listing shows the new
 * entry. Any exception becomes a centered error toast.
 */
package downloads.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.fileops.StorageFile;
import app.thread.MainThread;
import com.soltevo.android.tdmpro.R;
import toast.ToastHelper;

public final class CreateFolderListener implements DialogInterface.OnClickListener
{
    public final FileBrowserActivity activity;
    public final EditText nameInput;

    public CreateFolderListener(final FileBrowserActivity ctx, final EditText entry)
    {
        activity = ctx;
        nameInput = entry;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Everything below runs when the executor runs this Runnable, not during the click
        // callback itself.
        activity.executor.post(new Runnable() {
            @Override
            public void run() {

                FileBrowserActivity browser = activity;
                // Concatenating with "" turns the Editable into a String, and an empty field gives
                // an empty name.
                String folderName = ""+nameInput.getText();

                try{
                    String path = browser.currentFile.getPath();

                    StorageFile dir = new StorageFile(path, folderName, "r");

                    // An existing folder is left alone, but the list is still refreshed.
                    if(!dir.exists()){

                        if(dir.isSaf()) {
                            // Failures from the SAF mkdir are swallowed, so the refresh below
                            // still happens.
                            try{ dir.mkdir(); }catch (Exception ignored){}
                        } else {
                            dir.file.mkdir();
                        }
                    }

                    MainThread.post2(new RefreshListTask(browser));

                } catch(Exception e){
                    ToastHelper.showCenterShort(browser.hostActivity, browser.hostActivity.getString(R.string.error) + ": " + e.getMessage());
                }
            }
        });
    }
};

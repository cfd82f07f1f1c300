package com.soltevo.android.tdmpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.android.utils.AppLog;
import com.soltevo.android.utils.FileHelper;
import com.soltevo.android.utils.UrlHelper;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class NewActivity. Called by each intent that starts the application (e.g., start program, browser path).
 *
 * @see Activity
 */
public class NewActivity extends Activity {

    private static String tag = "NewActivity";
    public static Activity activity = null;
    public EditText pathField;

    public TextView messageView;
    public String url;
    public Button okButton;
    public Button cancelButton;
    public ImageButton folderButton;
    public ImageButton pasteButton;
    String fileName;
    String localDir;
    private DownloadPromptDialog promptDialog;
    public boolean silentMode = false;
    private String fromSource;
    String basename = "";
    String appTag = "TURBOD";

    /**
     * Instantiates a new new activity.
     */
    public NewActivity() {

        // Constructed on entry for every launch: from the app, the browser, or shared text.
        new ActivityListener(this);
    }


    /**
     * Passes parameters for new download to downloadManager by creating a new Intent with properties
     * necessary for downloading to a unique filename.
     */
    final void startDownload() {

        // An empty or whitespace-only URL starts nothing and leaves this activity open.
        if (this.url == null || this.url.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "Use your browser or paste a Url to download",
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getBaseContext(), TurboDownloadManager.class);
            // If external storage is not mounted no download starts, but the activity still
            // finishes below.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                Toast.makeText(
                        getApplicationContext(),
                        "Error: SD card is not mounted",
                        Toast.LENGTH_LONG).show();
            } else /*Start TurboD*/{

                try {

                    Bundle bundle = new Bundle();

                    bundle.putString("url", this.url);
                    bundle.putString("filebasename", fileName);
                    bundle.putString("localDir", this.localDir);
                    bundle.putString("from", this.fromSource);
                    bundle.putBoolean("mode", this.silentMode);
                    // The current screen orientation is passed along with the url, name,
                    // directory, source and silent flag.
                    bundle.putInt("orientation", ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation());

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                } catch (Exception e) {

                    AppLog.logError("Error while starting Filemanager: " + e.getMessage());
                }
            }
            // Finishes right after launching, so the started activity's result never comes back
            // here.
            finish();
        }
    }

    /**
     * Find new unique filename by adding numbered suffix.
     *
     * @return true, if successful
     */
    private boolean findUniqueFileName() {


        // code to find a unique filename suffix for localfile in location of localDir+"/"
        String oldPostfix = "" + fileName;
        // A name with no dot gets its suffix appended at the very end, with an empty extension.
        int dotIndex = fileName.lastIndexOf(".");
        if(dotIndex < 0) dotIndex = fileName.length();
        int i=1;
        String pos = fileName.substring(0, dotIndex) ;
        String suffix = fileName.substring(dotIndex);
        while (i < 1000) {
            // Tries names such as "file(001).zip" up to "file(999).zip"; when all 999 exist it
            // returns false and leaves fileName unchanged.
            String postfix = String.format("(%03d)", i);
            String newFileName = pos + postfix + suffix;
            File targetFile = new File(localDir+"/"+newFileName);
            if(!targetFile.exists()){
                fileName = newFileName;
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Show overwrite dialog.
     */
    private void showOverwriteDialog() {
        // Check if file already exists before running download
        AlertDialog alert = new AlertDialog.Builder(this).create();
        final EditText field = new EditText(this);
        field.setText(fileName);
        field.setEnabled(true);
        field.setVisibility(View.VISIBLE);
        field.setSingleLine();
        alert.setView(field);

        try {

            // A failed existence check is only logged, so the dialog then keeps no title.
            if (FileHelper.fileExists(localDir + "/" + fileName)) {
                alert.setTitle("File Exists! Overwrite?");
            } else {
                alert.setTitle("Save As");
            }
        } catch (Exception ex) {
            Logger.getLogger(NewActivity.class.getName()).log(
                    Level.SEVERE, null, ex);
        }


        // If rename filename checked
        if(PSettingsManager.getExistingFileAction(activity) == 4) {
            field.addTextChangedListener(new FileNameWatcher(this, field, alert));
        }
        alert.setButton("OK", new RenameOkListener2(this, field));
        alert.setButton2("Cancel", new RenameCancelListener2(this));
        alert.show();
    }

    /**
     * Open settings.
     */
    public final void openSettings() {

        Intent intent = new Intent(getBaseContext(), PSettingsManager.class);

        // Intent opens option screen and when activity closes it
        this.startActivityForResult(intent, 1001);
    }

    // overridden by NormalNewActivity which sets
    // silentMode = true and then calls processIntent()

    /**
     * Process intent.
     *
     * @param data       the data
     * @param extras     the extras
     */
    public void processIntent(Uri data, Bundle extras) {
        if (data != null) {
            // Download app opened by pressing download button in android
            // browser or other browsers

            this.url = data.toString();
            localDir = PSettingsManager.getDownloadDir(activity);
            fileName = UrlHelper.getFileName(url);
        } else if (extras != null) {

            this.url = extras.getString("url");
            if (this.url != null && !this.url.equals("")) {
                // The silent flag in the extras is honoured only when an explicit "url" extra is
                // present; shared text never changes it.
                silentMode = extras.getBoolean("mode");
            } else {
                this.url = extras.getString(Intent.EXTRA_TEXT);
            }

            if (url == null) {
                this.url = "";
            }

            fromSource = extras.getString("from");
            basename = extras.getString("basename");
            this.localDir = PSettingsManager.getDownloadDir(activity);

            // Only the last path part of basename is kept, and ".", ".." and empty names fall back
            // to the name taken from the url.
            String name = (basename == null) ? "" : new File(basename).getName();
            if (name.equals("") || name.equals(".") || name.equals("..")) {
                fileName = UrlHelper.getFileName(url);
            } else {
                fileName = name;
            }
        } else {

            return;
        }

        // Show the prompt dialog if enabled or no url was given
        if(PSettingsManager.isPromptEnabled(this)
                || (this.url==null)  || (this.url.equals(""))){

            promptDialog = new DownloadPromptDialog(this, this);
            promptDialog.show();
            return;
        } else if(this.url != null && !PSettingsManager.isPromptEnabled(this)){
            prepareDownload();
        }
    }

    /** Prepare download */
    public final void prepareDownload() {

        // An unmounted card only shows a warning here; startDownload checks again and refuses.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Toast.makeText(getApplicationContext(), "Error: SD card is not mounted",
                    Toast.LENGTH_LONG).show();
        }

        // handle download failure due to error in creating folder

        File f = new File(localDir);
        // mkdirs runs only when the folder is missing, so an existing path goes on to the
        // directory check.
        if (!f.exists() && !f.mkdirs()) {
            AppLog.log(tag, "Could not create dir");
            Toast.makeText(getApplicationContext(), "Error: Could not create dir!",
                    Toast.LENGTH_LONG).show();
        } else if (!f.isDirectory()) {
            Toast.makeText(getApplicationContext(), "Error: Download directory is not writable!",
                    Toast.LENGTH_LONG).show();
        } else {

            File file = new File(localDir + "/" + fileName);
            // The && binds tighter than ||, so action 4 opens the dialog even when the file does
            // not exist.
            if (file.exists() && SettingsManager.getExistingFileAction(activity) == 1
                    || SettingsManager.getExistingFileAction(activity) == 4) {

                showOverwriteDialog();
            } else if (file.exists() && SettingsManager.getExistingFileAction(activity) == 3) {

                // finds unique filename

                if (!findUniqueFileName()) {
                    // if failed ask user what to do.
                    showOverwriteDialog();
                } else {

                    startDownload();
                }
            } else {
                // Start downloadManager
                startDownload();
            }
        }
    }

    /**
     * On activity result.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Restore directory name set by file browser
        if (resultCode == 1000) {
            // Result code 1000 carries the folder picked in the file browser under "currDir".
            Bundle extras = data.getExtras();
            String dir = extras.getString("currDir");
            if (dir != null && !dir.equals("")) {
                localDir = dir;

                if (fileName == null) {
                    fileName = "";
                }

                // pathField must already be set by the prompt dialog, otherwise this throws.
                pathField.setText(dir);

                // Change the default local directory for this app
                SettingsManager.setDownloadDir(this, dir);
            }
        }

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        Uri data = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        // basename and silentMode are reset before each intent so values from an earlier launch
        // are never reused.
        this.basename = "";
        this.silentMode = false;

        processIntent(data, extras);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Parses the new intent's arguments and handles them.
     *
     * @param intent the intent
     */
    @Override
    public void onNewIntent(Intent intent) {

        Uri data = intent.getData();
        Bundle extras = intent.getExtras();
        this.basename = "";
        this.silentMode = false;
        processIntent(data, extras);

    }

    @Override
    /**
     * @see android.app.Activity#onPause()
     */
    public void onPause() {
        super.onPause();
    }

    @Override
    /**
     * @see android.app.Activity#onResume()
     */
    public void onResume() {
        super.onResume();
    }
}

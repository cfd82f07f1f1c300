/*
 * Shows the new-download prompt and turns its inputs into a download request. onCreate builds a
 * fresh request builder and item, then hands the launching intent to background work.
 * handleIncomingIntent fills the URL, name, referrer and directory from a data URI or from extras,
 * and posts the dialog unless prompting is turned off. resolveUrl follows HTTP redirects or parses
 * a data URL to learn the final URL, type, size and server file name, and updateFileName adds an
 * extension from that type. validateInputs checks the URL, storage and directory before passing
 * the request to the download manager, at most once per URL.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.spinner.OkySpinner;

import app.about.AboutDialogs;
import app.browser.DialogCancelListener;
import app.ui2.FileActions;
import app.ui2.HelpDialogRunnable;
import app.config.AppConfig;
import app.dialog.DialogActionListener;
import app.dialog2.DialogHelper;
import app.download.HttpConnections;
import app.download.HttpConnector;
import app.download.NamePatterns;
import app.connectivity.NetworkInterfaces;
import app.browser3.BrowserAction;
import app.util2.DownloadManager;
import app.menu.BaseActivity;
import app.message.MessageDialog;
import mimetype.MimeTypes;
import app.network2.BindPolicy;
import app.network.DataUris;
import app.network2.NetworkAdapter;
import app.notification.NotificationHelper;
import app.prefs.PreferenceReader;
import app.registry.ActivityRegistry;
import download.DownloadCommands;
import download.DownloadItem;
import download.DownloadRequest;
import app.settings.Settings2;
import app.video.MaintenanceTask;
import app.thread.MainThread;
import toast.ToastHelper;
import app.download.DownloadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class DownloadPromptActivity extends BaseActivity {

    public static final int ZERO_VALUE = 0;

    // ── UI components ───────────────────────────────────────────────────────
    public EditText urlInput;
    public EditText localPathInput;
    public TextView sizeText;
    public ProgressBar progressBar;
    public ImageButton settingsButton;
    public ImageButton browseButton;
    public Button okButton;
    public Button cancelButton;
    public CheckBox dontShowCheck;
    public TextView threadsText;
    public TextView networkText;
    public ImageButton connectionsButton;
    public OkySpinner networkSpinner;
    public LinearLayout networkLayout;


    // ── State ────────────────────────────────────────────────────────────────
    public PromptDialog dialog;
    public DownloadRequest.Builder configBuilder;
    public DownloadItem downloadInfo;
    public PromptHandler messageHandler;
    /**
     * Read only when the dialog is built, to show or hide the progress bar; changing it later does
     * not update an open dialog.
     */
    public boolean isFetching = false;
    public String resolvedName;

    public Bundle pendingExtras = null;
    public Uri pendingUri = null;
    public boolean intentConsumed = false;
    /**
     * True when the URL came from a data URI or from shared text rather than a url extra;
     * validateInputs copies it into the request's useProxy field.
     */
    public boolean textShared;
    /**
     * Set when the extras supplied a basename, after that name has been stripped of slashes and
     * colons.
     */
    public boolean nameFromPage;
    public boolean pendingStart;
    public String pendingTitle;
    public final String logTag = "TURBOD";
    /**
     * URL of the last dispatched request; validateInputs skips dispatch when the current URL
     * equals it.
     */
    public String lastUrl = null;
    public String mimeType;
    /** Set when OK must resolve the URL again before the download starts. */
    public boolean connectOnConfirm;

    /**
     * urlLock serializes resolveUrl and fileNameLock guards resolvedName. dialogLock keeps
     * handleIncomingIntent from replacing state behind a visible dialog. resolveUrl takes urlLock
     * before fileNameLock.
     */
    public final Object sizeLock = new Object();
    public final Object nameLock = new Object();
    public final Object dialogLock = new Object();
    public final Object urlLock = new Object();
    public final Object fileNameLock = new Object();

    // ── Static validation ────────────────────────────────────────────────────
    public static boolean validateUrl(Context context, String url, boolean showToast) {
        boolean featureEnabled = AppConfig.featureFlag;

        boolean valid = false;

        if (url.toUpperCase().startsWith("HTTP:") ||
                (AppConfig.httpsSupported && url.toUpperCase().startsWith("HTTPS:")) ||
                url.toUpperCase().startsWith("DATA:")) {
            valid = true;
        } else if (url.toUpperCase().startsWith("FTP:")) {
            if (showToast) ToastHelper.showCenterLong(context, context.getString(R.string.ftpLinksNotSupported));
        } else if (url.toUpperCase().startsWith("FTPS:")) {
            if (showToast) ToastHelper.showCenterShort(context, context.getString(R.string.ftpsLinksNotSupported));
        } else if (url.toUpperCase().startsWith("HTTPS:")) {
            if (showToast) ToastHelper.showCenterShort(context, context.getString(R.string.httpsLinksNotSupported));
        } else if (showToast) {
            ToastHelper.showCenterLong(context, context.getString(R.string.notValidURL) + " \"" + url + '"');
        }

        return valid;
    }

    public void onPromptShown(boolean shown) {
        // No-op by default; subclasses may override
    }

    // ── Dialog inner class ───────────────────────────────────────────────────
    /** This screen, as its helpers reach it. */
    public final DownloadPromptActivity activity = this;

    /**
     * Prompt window bound to the outer activity. Its constructor assigns the activity's view
     * fields from the layout, so those fields are non-null only once a PromptDialog has been
     * built.
     */
    public final class PromptDialog extends Dialog {
        public static final int DEFAULT_MODE = 0;

        /** The prompt screen this dialog belongs to, under the names its listeners use. */
        public final DownloadPromptActivity activity = DownloadPromptActivity.this;
        public final DownloadPromptActivity outer = DownloadPromptActivity.this;
        public final DownloadPromptActivity promptActivity = DownloadPromptActivity.this;

        public final void close() {
            dismiss();
        }

        public PromptDialog(DownloadPromptActivity activity, boolean okEnabled) {
            super(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setCancelable(false);
            // On the platform Dialog, setting cancel-on-touch-outside to true also turns
            // cancelable back on, so outside touches still cancel the dialog and run its cancel
            // listener.
            this.setCanceledOnTouchOutside(true);
            this.setContentView(R.layout.new_download_dialog_turbo);

            urlInput = (EditText) findViewById(R.id.urlpath);
            urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            settingsButton = (ImageButton) findViewById(R.id.settings);

            localPathInput = (EditText) findViewById(R.id.localpath);
            localPathInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            browseButton = (ImageButton) findViewById(R.id.browse);

            TextView dontShowText = (TextView) findViewById(R.id.dontshowagainstr);
            Class<?> browserClass = ActivityRegistry.webBrowserActivity;
            dontShowText.setVisibility(View.GONE);
            dontShowCheck = (CheckBox) findViewById(R.id.dontshowagain);
            dontShowCheck.setVisibility(View.GONE);

            sizeText = (TextView) findViewById(R.id.sizestr);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            if (isFetching) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            okButton = (Button) findViewById(R.id.OK);
            // A false flag leaves the OK button in whatever enabled state the layout declares.
            if (okEnabled) {
                okButton.setEnabled(okEnabled);
            }

            cancelButton = (Button) findViewById(R.id.CANCEL);

            // The thread controls are looked up only in this case, so threadsText and
            // connectionsButton stay null otherwise. Later code tests threadsText for null and
            // sets the connections listener under the same condition.
            if (ActivityRegistry.threadSettingsEnabled && !configBuilder.request.resetFlag) {
                threadsText = (TextView) findViewById(R.id.downloadchunksmaxstr);
                connectionsButton = (ImageButton) findViewById(R.id.conns);
                executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 13));
            }

            networkText = (TextView) findViewById(R.id.networkStr);
            networkSpinner = (OkySpinner) findViewById(R.id.networkOption);
            networkLayout = (LinearLayout) findViewById(R.id.networkLayout);

            // The network row is shown only when the showNetworksOnDownloadPromptPref preference
            // is set; networkSpinner is looked up either way.
            if (((PreferenceReader) Settings2.settings).getBoolean("showNetworksOnDownloadPromptPref", false)) {
                networkLayout.setVisibility(View.VISIBLE);
            } else {
                networkLayout.setVisibility(View.GONE);
            }

            // Plain threads label; updateThreadsText writes the same label followed by a count.
            if (!configBuilder.request.resetFlag && threadsText != null) {
                threadsText.setText(hostActivity.getString(R.string.threads));
            }

            setOnCancelListener(new DialogCancelListener(this, 5));

            // The integer tells the shared ActionClickListener which button fired: 0 settings, 1
            // cancel, 2 OK, 3 browse, 4 connections.
            settingsButton.setOnClickListener(new ActionClickListener(this, 0));
            cancelButton.setOnClickListener(new ActionClickListener(this, 1));
            okButton.setOnClickListener(new ActionClickListener(this, 2));
            browseButton.setOnClickListener(new ActionClickListener(this, 3));

            if (!configBuilder.request.resetFlag && ActivityRegistry.threadSettingsEnabled) {
                connectionsButton.setOnClickListener(new ActionClickListener(this, 4));
            }

            if (dontShowCheck != null) {
                dontShowCheck.setOnCheckedChangeListener(new com.google.android.material.chip.a_2(this, 1));
            }

            if (urlInput != null) {
                urlInput.addTextChangedListener(new UrlInputWatcher(this));
            }

            localPathInput.addTextChangedListener(new SearchTextWatcher(this));

            // Runs last so every view and listener above exists; setting the URL text inside it
            // also fires UrlInputWatcher.
            refreshViews();

            if (networkSpinner != null) {
                executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 4));
            }
        }

        /**
         * Copies the item's URL into the field and queues a size update in the background. A
         * directory update is queued only when the request has a non-empty directory. Focus then
         * moves to OK, so neither text field keeps it.
         */
        public final void refreshViews() {
            if (urlInput != null) {
                urlInput.setText(downloadInfo.url);
            }

            if (sizeText != null) {
                executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 6));
            }

            if (configBuilder.request.directory != null &&
                    !configBuilder.request.directory.equals("")) {
                executor.execute(new ChunkSettingsRunnable(this, 0));
            }

            urlInput.clearFocus();
            localPathInput.clearFocus();
            okButton.requestFocus();
        }

        /**
         * Back on the dialog closes both the dialog and the activity without calling cancel, so
         * the cancel listener does not run on this path.
         */
        @Override
        public final void onBackPressed() {
            if (dialog != null) {
                dialog.dismiss();
            }
            exitApp();
        }
    }

    // ── Message handler ──────────────────────────────────────────────────────
    public static final class PromptHandler extends Handler {
        public static final int DEFAULT_VALUE = 0;
        /**
         * Held weakly so queued messages do not keep a finished prompt activity from being
         * collected.
         */
        public WeakReference<DownloadPromptActivity> activityRef = null;

        public PromptHandler(DownloadPromptActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Dispatches on the integer message_type extra. Type 9 shows a message dialog built from
         * the title and body extras, and type 10 shows the about dialog. Type 12 queues background
         * work only while an intent URI or extras are pending, and other types do nothing. Type 9
         * is tested on its own; 10 and 12 form one else-if chain.
         */
        @Override
        public final synchronized void handleMessage(Message message) {
            BaseBundle data = message.getData();
            Integer messageType = (Integer) data.get("message_type");
            if (messageType != null && messageType.intValue() == 9) {
                String title = (String) data.get("title");
                String body = (String) data.get("body");
                String license = (String) data.get("license");
                MessageDialog.showMessage(title, body, activityRef.get(), activityRef.get().logTag,
                        PromptHandler.class.getPackage().getName(), this);
            }
            if (messageType != null && messageType.intValue() == 10) {
                AboutDialogs.showAboutDialog(activityRef.get(), activityRef.get().messageHandler);
            } else if (messageType != null && messageType.intValue() == 12
                    && (activityRef.get().pendingUri != null || activityRef.get().pendingExtras != null)) {
                activityRef.get().executor.execute(new androidx.activity.a_2(this, 6));
            }
        }
    }

    /**
     * Failures from dismiss are swallowed so that finish always runs.
     */
    @Override
    public final void exitApp() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    @Override
    public final Handler getMainHandler() {
        return messageHandler;
    }

    /**
     * Opens the directory picker from createPickerIntent with request code 1001; its answer
     * arrives in onActivityResult.
     */
    @Override
    public final void onSettings() {
        startActivityForResult(createPickerIntent(), 1001);
    }

    /**
     * A result code of 10001 carries the chosen folder in the currDir extra, which becomes the
     * request directory unless it is null or empty. Request code 10004 with data is handed to a
     * background task. In every case settings task 1 and, when the spinner exists, task 4 are
     * queued afterwards.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 10001) {
            String directory = data.getExtras().getString("currDir");
            if (directory != null && !directory.equals("")) {
                configBuilder.request.directory = directory;
                if (downloadInfo.fileName == null) {
                    downloadInfo.setFileName("", false);
                }
                executor.execute(new TextUpdateRunnable(this, directory, 0));
            }
        } else if (requestCode == 10004 && data != null) {
            executor.execute(new androidx.browser.trusted.d_2(this, data, 23));
        }

        executor.execute(new SettingsUpdateRunnable(this, 1));
        if (networkSpinner != null) {
            executor.execute(new SettingsUpdateRunnable(this, 4));
        }
    }

    @Override
    public final void onBackPressed() {
        exitApp();
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so getMainHandler already returns a handler for any call
        // made during the base class's setup.
        messageHandler = new PromptHandler(this);
        super.onCreate(savedInstanceState);

        if (PermissionChecker.checkSelfPermission(this.hostActivity,
                "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            boolean featureEnabled = AppConfig.featureFlag;
        }

        long[] vibrate = NotificationHelper.VIBRATE_PATTERN;

        // From API 33 notifications need the runtime POST_NOTIFICATIONS grant; it is requested
        // with code 1035 when the check does not return 0, which is PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionChecker.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS");
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1035);
            }
        }

        // Creates configBuilder and downloadInfo before anything below touches downloadInfo.
        initDownloadConfig();

        executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 0));

        Intent intent = getIntent();
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();

        Class<?> browserClass = ActivityRegistry.webBrowserActivity;

        downloadInfo.setFileName("", false);
        // Passes the launching intent's URI and extras to a BrowserAction on the executor, so the
        // intent is processed off the main thread.
        executor.execute(new BrowserAction(this, uri, extras, null, 1));
    }

    @Override
    public final void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    // ── URL resolution ───────────────────────────────────────────────────────
    public final HttpConnector resolveUrl() {
        // Resolves downloadInfo.url, stores what it learns on the item and on this activity, and
        // returns the final response or null. mimeType and resolvedName are cleared first, so a
        // failed resolution never leaves values from an earlier URL. Holding urlLock keeps two
        // resolutions from interleaving.
        synchronized (urlLock) {
            String currentUrl = downloadInfo.url;
            HttpConnector response = null;
            mimeType = null;

            synchronized (fileNameLock) {
                resolvedName = null;
            }

            if (currentUrl.startsWith("http://") || currentUrl.startsWith("https://")) {
                try {
                    // Follow up to five redirects; the response is only kept once no redirect is left
                    for (int i = 0; i < 5; ++i) {
                        executor.execute(new MaintenanceTask(7));

                        // The original page is the referer. openRequest sends its fourth
                        // argument as the User-Agent header (the engine passes the request's
                        // user agent there too); no extra cookie is added.
                        HttpConnector connection = HttpConnections.openRequest(
                                currentUrl, 5000, downloadInfo.cookie,
                                configBuilder.request.cookie, false, null);

                        connection.connect();

                        // A missing or blank Location header means this hop is final. Example: A
                        // redirects to B, which answers without Location; the loop stops on its
                        // second pass with currentUrl B and response set to B's connection.
                        if (connection.location == null ||
                                connection.location.trim().equals("")) {
                            response = connection;
                            break;
                        }
                        currentUrl = connection.location;
                    }

                    // If all five hops redirect, response is still null and the next line throws,
                    // so the catch leaves the item unchanged. A failed connect ends the same way,
                    // and null is returned in both cases.
                    downloadInfo.setUrl(currentUrl);
                    downloadInfo.label = response.contentType;

                    // A length of zero or less keeps the earlier totalBytes.
                    if (response.contentLen > 0L) {
                        downloadInfo.totalBytes = response.contentLen;
                    }

                    // The type is the MIME type; the name is the one the server gave, if any.
                    this.mimeType = response.contentType;

                    String headerName = response.fileNameFromHeader;
                    synchronized (fileNameLock) {
                        resolvedName = headerName;
                    }
                } catch (Exception ignored) {
                }
            } else if (currentUrl.startsWith("data:")) {
                HashSet<String> registry = HttpConnections.hosts;
                Pattern dataPattern = DataUris.DATA_PATTERN;
                // The type is the text between DataUris.PREFIX and the first semicolon followed by
                // the encoding marker; without that marker dataType is null and the connector is
                // built with a null type.
                int markerIndex = currentUrl.indexOf(";" + DataUris.ENCODING_MARKER);
                String dataType = markerIndex >= 0
                        ? currentUrl.substring(DataUris.PREFIX.length(), markerIndex) : null;
                response = new HttpConnector(dataType);
                this.mimeType = response.contentType;
                downloadInfo.label = response.contentType;
                downloadInfo.setFileName(DataUris.fileNameFor(currentUrl, null), true);
            }

            // Queued on every path, after the fields above are updated.
            executor.execute(new SettingsUpdateRunnable(this, 6));
            return response;
        }
    }

    // ── Filename resolution ──────────────────────────────────────────────────
    public final void updateFileName(boolean displayOnly) {
        // With displayOnly set, UI task 2 is posted before and task 3 after the name change;
        // either way the item's name gains an extension when it has none.
        if (displayOnly) {
            MainThread.post(new SettingsUpdateRunnable(DownloadPromptActivity.this, 2));
        }

        DownloadItem item = downloadInfo;
        Pattern namePattern = NamePatterns.FILE_NAME;
        String fileName = item.fileName;
        // Append an extension derived from the content type when the name has none
        if (fileName != null && !fileName.contains(".")) {
            // Example: the name report, the label application/pdf and a MimeTypes entry for that
            // type with extension pdf give report.pdf. Any dot, even in v1.2 notes, counts as an
            // extension. A missing label, entry or extension leaves the name unchanged.
            String label = item.label;
            if (label != null && !label.equals("")) {
                MimeTypes.MimeInfo entry = MimeTypes.getInstance().getByType(item.label);
                if (entry != null) {
                    String extension = entry.extension;
                    if (extension != null && !extension.equals("")) {
                        item.setFileName(item.fileName + "." + extension, true);
                    }
                }
            }
        }

        if (displayOnly) {
            MainThread.post(new SettingsUpdateRunnable(DownloadPromptActivity.this, 3));
        }
    }

    // ── Validation and dispatch ──────────────────────────────────────────────
    public final boolean validateInputs() {
        // Checks run in the order URL, storage, directory. Each failure shows help, a toast or the
        // folder chooser and returns false; only the storage and non-directory failures also close
        // the activity. An empty or invalid URL posts the help dialog.
        if (urlInput != null && (("" + urlInput.getText()).equals("") ||
                !validateUrl(this.getApplicationContext(), "" + urlInput.getText(), true))) {

            if (("" + urlInput.getText()).toUpperCase().startsWith("HTTPS")) {
                Class<?> browserClass = ActivityRegistry.webBrowserActivity;
            }

            MainThread.post(new HelpDialogRunnable(hostActivity));
            return false;
        }

        // Check if external storage is available
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            ToastHelper.showCenterLong(this.getApplicationContext(),
                    this.hostActivity.getString(R.string.sd_card_not_mounted));
            exitApp();
            return false;
        }

        // Validate download directory
        configBuilder.request.directory = Settings2.getLastDir();

        // The directory is always taken here from the last saved setting, replacing one set
        // earlier by the picker or the intent; null sends the user to choose a folder.
        if (configBuilder.request.directory == null) {
            FileActions.chooseDownloadFolder(this, null);
            return false;
        }

        final File dir = new File(configBuilder.request.directory);

        // Paths beginning with content skip the filesystem checks below.
        if (!dir.getPath().startsWith("content")) {
            // A missing folder is created, and if creation fails the user is asked to choose
            // another.
            if (!dir.exists() && !dir.mkdirs()) {
                FileActions.chooseDownloadFolder(this, null);
                return false;
            }

            try {
                // Its result is not checked; only isDirectory below decides.
                dir.setWritable(true);
            } catch (NoSuchMethodError ignored) {
            }

            if (!dir.isDirectory()) {
                ToastHelper.showCenterLong(this.getApplicationContext(),
                        this.hostActivity.getString(R.string.downloadDirNotWriteable));
                exitApp();
                return false;
            }
        }

        // Locked on this so two OK presses cannot both dispatch. The first records the URL in
        // lastUrl and a repeat with the same URL is skipped. True is returned either way, and also
        // when the URL is blank.
        synchronized (this) {
            if (downloadInfo.url != null && !downloadInfo.url.trim().equals("")) {
                if (lastUrl == null || !lastUrl.equals(downloadInfo.url)) {
                    configBuilder.request.useProxy = textShared;
                    lastUrl = downloadInfo.url;
                    DownloadCommands dispatcher = DownloadManager.getInstance();
                    DownloadRequest request = configBuilder.request;
                    if (request == null) {
                        throw new RuntimeException("Builder cannot be reused");
                    }
                    dispatcher.dispatch(request);
                    // The activity closes once the request has been handed to the download
                    // manager.
                    exitApp();
                }
            }
        }

        return true;
    }

    // ── Internal helpers ─────────────────────────────────────────────────────
    public Intent createPickerIntent() {
        return new Intent(getBaseContext(), ActivityRegistry.directoryFileManagerActivity);
    }

    /**
     * Builds the label for the network row. With a user-defined bind policy it matches each listed
     * adapter type name against the current interfaces. Only whether any match exists decides the
     * result: the plain network label, or a no-networks message with a hint to check settings. Any
     * other policy gives the network label followed by a colon and a space.
     */
    public final String getNetworkLabel() {
        if (Settings2.getNetworkAdapterType() == BindPolicy.UserDefined) {
            ArrayList<NetworkAdapter> adapters = NetworkInterfaces.listInterfaces();
            String adapterList = Settings2.getNetworkAdaptersList();
            String formattedLabel = null;

            if (!adapterList.trim().equals("")) {
                // Names are compared exactly after splitting on commas, so in the list A, B the
                // entry with a leading space matches no interface of type B. A name listed twice
                // adds its adapter twice.
                String[] names = adapterList.split(",");
                for (NetworkAdapter adapter : adapters) {
                    for (String name : names) {
                        if (adapter.getType().toString().equals(name)) {
                            if (formattedLabel != null) {
                                formattedLabel = android.support.v4.media.a_2.i(
                                        formattedLabel.concat(",")).append(adapter.getType().toString()).toString();
                            } else {
                                formattedLabel = adapter.getType().toString();
                            }
                        }
                    }
                }
            }

            if (formattedLabel != null) {
                return getString(R.string.Network);
            } else {
                return getResources().getString(R.string.NoNetworksAvailable) +
                        "\n" + getString(R.string.CheckSettings);
            }
        } else {
            return getString(R.string.Network) + ": ";
        }
    }

    /**
     * Replaces the builder and the item with fresh ones, so each call drops any earlier URL, name
     * and directory; the item is the request's only entry. The speed limit scales 5242880 by
     * maxSpeedDownloadPref divided by 1000: the default 1000 keeps 5242880, while 500 gives
     * 2621440, with the product truncated to a long.
     */
    public final void initDownloadConfig() {
        configBuilder = new DownloadRequest.Builder();
        configBuilder.request.action = DownloadRequest.Action.ACTION_URL;
        downloadInfo = new DownloadItem();

        LinkedList<DownloadItem> items = new LinkedList<>();
        items.add(downloadInfo);
        configBuilder.items(items);
        double speedFactor = ((PreferenceReader) Settings2.settings).prefs.getInt("maxSpeedDownloadPref", 1000) /
                1000.0;
        boolean featureEnabled = AppConfig.featureFlag;
        configBuilder.speedLimit((long) (speedFactor * 5242880L));

        downloadInfo.maxDownloaders = Settings2.getNumDownThreads();
    }

    /**
     * Has no effect when the thread controls were never set up, that is when thread settings are
     * off or the reset flag is set.
     */
    public final void updateThreadsText(int count) {
        if (threadsText != null) {
            threadsText.setText(this.hostActivity.getResources().getString(R.string.threads) + ": " + count);
        }
    }

    /**
     * Populates URL and filename from an incoming URI or extras bundle.
     * If a prompt is already visible, returns immediately.
     */
    public final void handleIncomingIntent(Uri data, Bundle extras, String defaultDirectory) {
        // Guard against showing a second dialog
        synchronized (dialogLock) {
            // Returns at once while a prompt is showing, so a second intent cannot overwrite the
            // state behind it; otherwise the configuration is rebuilt from scratch before the
            // intent is read.
            if (dialog != null && dialog.isShowing()) return;

            boolean showDialog = false;
            textShared = false;
            nameFromPage = false;

            initDownloadConfig();

            // A data URI wins over extras. Its URL is used together with the last saved directory
            // and a name taken from the URL, and textShared is set.
            if (data != null) {
                downloadInfo.setUrl(data.toString());
                configBuilder.request.directory = Settings2.getLastDir();
                downloadInfo.setFileName(
                        DownloadManager.extractFileName(downloadInfo.url), true);
                textShared = true;
                if (downloadInfo.url != null) {
                    executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 5));
                }
            } else if (extras != null &&
                    (!(extras.getString("url") == null || extras.getString("url").equals("")) ||
                            extras.getString("android.intent.extra.TEXT") != null)) {

                // Extras are used when they carry a non-empty url or shared text; an explicit url
                // is taken first, and the shared text only fills an empty one.
                if (extras.getString("url") != null) {
                    downloadInfo.setUrl(extras.getString("url"));
                }

                downloadInfo.referrer = extras.getString("referer");
                // The item keeps the page the link came from in its cookie field.
                downloadInfo.cookie = extras.getString("originUrl");
                // The request carries the user agent in its cookie field (the engine sends it as
                // the User-Agent header) and the page title in its referrer field.
                configBuilder.request.cookie = extras.getString("userAgent");
                configBuilder.request.referrer = extras.getString("pageTitle");

                if (downloadInfo.url == null || downloadInfo.url.equals("")) {
                    String sharedUrl = extras.getString("android.intent.extra.TEXT");
                    downloadInfo.setUrl(sharedUrl);
                    textShared = true;
                }

                if (downloadInfo.url == null) {
                    downloadInfo.setUrl("");
                }

                extras.getString("from");

                // The basename loses every slash and colon, so a/b:c.txt becomes abc.txt. When it
                // is absent or empty, the name is derived from the URL below.
                downloadInfo.setFileName(extras.getString("basename"), true);
                if (downloadInfo.fileName != null) {
                    downloadInfo.setFileName(
                            downloadInfo.fileName.replaceAll("/", "").replaceAll(":", ""), false);
                    nameFromPage = true;
                }

                // Extras always use the directory passed in by the caller.
                configBuilder.request.directory = defaultDirectory;

                if (downloadInfo.fileName == null || downloadInfo.fileName.equals("")) {
                    downloadInfo.setFileName(
                            DownloadManager.extractFileName(downloadInfo.url), true);
                } else {
                    downloadInfo.setFileName(downloadInfo.fileName, false);
                }

                if (downloadInfo.url != null) {
                    executor.execute(new SettingsUpdateRunnable(DownloadPromptActivity.this, 5));
                }
            } else {
                // Neither source gave a URL, so showDialog is set for the DialogRunnable.
                Class<?> browserClass = ActivityRegistry.webBrowserActivity;
                showDialog = true;
            }

            if (downloadInfo.url == null) {
                downloadInfo.setUrl("");
            }

            if (configBuilder.request.directory == null) {
                configBuilder.request.directory = defaultDirectory;
            }

            // With promptPref off and a non-empty URL, no dialog is posted and the method returns;
            // any task queued above still runs.
            if (!((PreferenceReader) Settings2.settings).getBoolean("promptPref", true) &&
                    downloadInfo.url != null && downloadInfo.url.length() != 0) {
                return;
            }

            // The dialog is built on the main thread; showDialog tells DialogRunnable whether the
            // intent lacked a URL.
            MainThread.post(new DialogRunnable(this, showDialog, 1));
        }
    }

    /**
     * Asks what to do with a URL that looks like a web page: list its files, open it in the
     * browser, or download the HTML. The isYoutubeUrl check uses the stored item URL, not the url
     * argument, and on a match it finishes the activity with a toast instead of showing anything.
     */
    public final void showWebpageDialog(final BaseActivity activity, String url) {
        if (HttpConnections.isYoutubeUrl(downloadInfo.url)) {
            ToastHelper.showCenterShort(activity,
                    getString(R.string.DownloadingYouTubeNotAllowed));
            finish();
            return;
        }

        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        final TextView msgView = new TextView(activity);
        msgView.setTextSize(15.0F);

        final LinearLayout layout = new LinearLayout(activity);
        layout.setId(1005);
        layout.setPadding(20, 20, 20, 20);

        final ScrollView scrollView = new ScrollView(activity);
        final TextView urlView = new TextView(activity);

        urlView.setTextSize(15.0F);
        urlView.setMaxLines(2);
        urlView.setText(url);

        scrollView.addView(urlView);
        layout.addView(msgView);
        dialog.setView(layout);

        String title = activity.getString(R.string.getFilesFromWebPage);
        dialog.setTitle(title);

        String message = activity.getString(R.string.urlSeemsToBeWebpageListFilesOrDownload_q);
        msgView.setText(message);
        msgView.setPadding(10, 10, 10, 10);
        msgView.setVisibility(0);

        // The codes tell ShareDialogClickListener which choice was made: 0 for getting files and 1
        // for opening the page; the neutral button goes to DialogActionListener with code 4.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.getFiles),
                new ShareDialogClickListener(this, 0));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.open) + " in Turbo Browser",
                new ShareDialogClickListener(this, 1));

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.DownloadVerb) + " HTML",
                new DialogActionListener(this, dialog, 4));

        dialog.setOnCancelListener(new CancelDialogListener(dialog));

        DialogHelper.applyDialogSize(activity, dialog);
        // Outside touches do not dismiss it, while back still cancels it and runs
        // CancelDialogListener.
        dialog.setCanceledOnTouchOutside(false);

        // Nothing is shown when the activity is finishing, and any exception from show is
        // swallowed.
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception ignored) {
        }
    }

}

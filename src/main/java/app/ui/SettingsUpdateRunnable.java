/*
 * Carries out download-prompt tasks chosen by an action code; many of them post further codes
 * through MainThread.post2, so background work and view updates take turns. Case 5 is the main
 * background path: after a one-second pause it resolves the URL under sizeLock, then falls into
 * case 6 to post the formatted size. Along the way it posts 8 and 9 around the lookup, 10 to sync
 * the URL field, 11 for an HTML warning and 12 to move focus to OK. Case 14 checks a confirm press
 * and then asks for a folder, warns about an HTML page, or dismisses the dialog.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DialogTask;
import eula.Eula;
import license.EulaLoader;
import app.util2.DownloadManager;
import app.network2.BindPolicy;
import app.settings.Settings2;
import app.thread.MainThread;
import toast.ToastHelper;
import app.ui2.FileActions;
import app.ui2.NetworkDialog;
import app.registry.ActivityRegistry;
import com.soltevo.android.tdmpro.R;

public final class SettingsUpdateRunnable implements Runnable {
    public final int action;
    public final DownloadPromptActivity fragment;

    public SettingsUpdateRunnable(DownloadPromptActivity fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action){
            case 0:
                Eula.loadEulaText(fragment.hostActivity);
                EulaLoader.showEula(fragment.hostActivity, fragment.messageHandler, true);
                break;
            case 1:
                int numThreads = Settings2.getNumDownThreads();
                // The thread count is read on this thread and handed to a NetworkSelectRunnable
                // posted to the main thread; case 13 does the same with 1 as the last argument
                // instead of 0.
                MainThread.post2(new NetworkSelectRunnable(fragment, numThreads, 0));
                break;
            case 2:
                if (fragment.okButton != null){
                    fragment.okButton.setEnabled(false);
                }
                break;
            case 3:
                // Fills the path field with the file name, moves focus to OK and enables OK again,
                // undoing case 2.
                fragment.localPathInput.setText(fragment.downloadInfo.fileName);
                fragment.localPathInput.clearFocus();
                fragment.okButton.requestFocus();
                if (fragment.okButton!=null){
                    fragment.okButton.setEnabled(true);
                }
                break;
            case 4:
                BindPolicy netAdapterType = Settings2.getNetworkAdapterType();
                String adapterName = fragment.getNetworkLabel();
                // While the spinner listener is null, selection changes raise no callback; case 7
                // attaches a fresh ItemSelectedListener after a 500 ms pause.
                fragment.networkSpinner.setOnItemSelectedListener(null);
                MainThread.post2(new DialogTask(fragment, netAdapterType, adapterName, 7));
                break;
            case 5:
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                // A null configBuilder or a blank URL (for example "  ") ends the switch through
                // break, so the size display of case 6 is skipped.
                synchronized (fragment.sizeLock) {
                    try {
                        if (fragment.configBuilder == null) {
                            break;
                        }
                        String url = fragment.downloadInfo.url;
                        if (url == null || url.trim().equals("")) {
                            break;
                        }
                        // Posting 8 before resolveUrl shows the progress bar during the lookup,
                        // and 9 afterwards shows the size text again.
                        fragment.isFetching = true;
                        MainThread.post2(new SettingsUpdateRunnable(fragment, 8));
                        fragment.resolveUrl();
                        String resolvedName = fragment.resolvedName;
                        if (resolvedName != null && !resolvedName.equals("")) {
                            fragment.downloadInfo.setFileName(fragment.resolvedName, true);
                        }
                        MainThread.post2(new SettingsUpdateRunnable(fragment, 9));
                        if (fragment.configBuilder != null) {
                            String url2 = fragment.downloadInfo.url;
                            if (url2 != null && fragment.urlInput != null) {
                                // "" + getText() turns the field's contents into a String; if
                                // resolving changed the URL, case 10 copies it into the field.
                                if (!url2.equals("" + fragment.urlInput.getText())) {
                                    MainThread.post2(new SettingsUpdateRunnable(fragment, 10));
                                }
                                if (fragment.localPathInput != null && fragment.configBuilder != null &&
                                        fragment.downloadInfo.fileName != null) {
                                    fragment.updateFileName(true);
                                }
                                if (ActivityRegistry.htmlCheckEnabled) {
                                    String contentType = fragment.downloadInfo.label;
                                    // A text/html content type posts the webpage dialog, unless a
                                    // start is already pending.
                                    if (contentType != null && contentType.contains("text/html") && !fragment.pendingStart) {
                                        MainThread.post2(new SettingsUpdateRunnable(fragment, 11));
                                    }
                                }
                            }
                        }
                        MainThread.post2(new SettingsUpdateRunnable(fragment, 12));
                        fragment.isFetching = false;
                        // Falls through into case 6, which shows the size just fetched.
                    } catch (Exception e) {
                        // Any exception returns at once, so the size display of case 6 is not
                        // reached.
                        return;
                    }
                }
            case 6:
                synchronized (fragment) {
                    // Case 6 locks on the fragment, not on sizeLock. A negative total posts
                    // nothing, and totals of 0 or Long.MAX_VALUE show the Unknown string instead
                    // of the formatted size.
                    if (fragment.sizeText != null && fragment.downloadInfo.totalBytes >= 0)  {
                        String siz = DownloadManager.formatSize(2, fragment.downloadInfo.totalBytes);
                        String url3 = fragment.downloadInfo.url;
                        if (url3 != null && !url3.equals("")) {

                            siz = fragment.downloadInfo.totalBytes == Long.MAX_VALUE || fragment.downloadInfo.totalBytes == 0 ? fragment.getResources().getString(R.string.Unknown) : siz;

                            MainThread.post2(new TextUpdateRunnable(fragment, siz, 2));
                        }
                    }
                }
                break;
            case 7:
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex2) {
                }
                fragment.networkSpinner.setOnItemSelectedListener(new ItemSelectedListener(fragment));
                break;
            case 8:
                if (fragment.progressBar != null) {
                    fragment.progressBar.setVisibility(View.VISIBLE);
                }
                if (fragment.sizeText != null) {
                    fragment.sizeText.setVisibility(View.INVISIBLE);
                }
                break;
            case 9:
                if (fragment.progressBar != null) {
                    fragment.progressBar.setVisibility(View.INVISIBLE);
                }
                if (fragment.sizeText != null) {
                    fragment.sizeText.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                fragment.urlInput.setText(fragment.downloadInfo.url);
                break;
            case 11:
                fragment.showWebpageDialog(fragment.hostActivity, fragment.downloadInfo.url);
                break;
            case 12:
                if (fragment.urlInput != null) {
                    fragment.urlInput.clearFocus();
                }
                if (fragment.localPathInput != null) {
                    fragment.localPathInput.clearFocus();
                }
                if (fragment.okButton != null) {
                    fragment.okButton.requestFocus();
                }
                break;
            case 13:
                int numThreads1 = Settings2.getNumDownThreads();
                MainThread.post2(new NetworkSelectRunnable(fragment, numThreads1, 1));
                break;
            case 14:
                // With no saved download folder, confirming opens the folder chooser (case 15)
                // instead.
                if (Settings2.getLastDir() == null) {
                    MainThread.post2(new SettingsUpdateRunnable(fragment, 15));
                } else {
                    String fetchedType = null;
                    // A null result from resolveUrl only shows a toast; the checks below still
                    // run.
                    if (fragment.connectOnConfirm) {
                        if (fragment.resolveUrl() == null) {
                            ToastHelper.showCenterShort(fragment.hostActivity, fragment.getResources().getString(R.string.cannotConnectToServer));
                        }
                    }

                    // mimeType is copied under urlLock so the checks below use one value.
                    synchronized (fragment.urlLock) {
                        fetchedType = fragment.mimeType;
                    }

                    // The HTML warning needs every listed field, a text/html type and no pending
                    // start. Otherwise the dialog is dismissed only when validateInputs passes,
                    // and a failed dismiss is ignored.
                    if (ActivityRegistry.htmlCheckEnabled && fragment.localPathInput != null &&
                            fragment.configBuilder != null && fragment.downloadInfo.fileName != null &&
                            fragment.sizeText != null && fetchedType != null &&
                            fetchedType.contains("text/html") && !fragment.pendingStart) {
                        MainThread.post2(new SettingsUpdateRunnable(fragment, 16));
                    } else if (fragment.validateInputs() && fragment.dialog != null) {
                        try {
                            fragment.dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case 15:
                FileActions.chooseDownloadFolder(fragment, null);
                break;
            case 16:
                if (fragment.configBuilder != null) {
                    String url = fragment.downloadInfo.url;
                    if (url != null) {
                        fragment.showWebpageDialog(fragment.hostActivity, url);
                    }
                }
                break;
            case 17:
                AlertDialog d2 = NetworkDialog.create(
                        fragment.hostActivity,
                        null);

                d2.setOnDismissListener(
                        new DismissListener(fragment));
                break;
            default:
                // Any code not matched above, including 18 and up or a negative value, posts the
                // current network label to the network text view.
                String label2 = fragment.getNetworkLabel();
                MainThread.post2(new app.ui.TextUpdateRunnable(fragment, label2, 1));
                break;
        }
    }
}

/*
 * Tests the download prompt opened from another app under Robolectric, against a local HTTP server
 * that always answers with a 3000-byte body typed as a PDF named report.pdf. Each test builds the
 * prompt from a VIEW, SEND or url-extra Intent, accepts any first-run dialogs, and waits until the
 * prompt's dialog is showing and its fetch of the server's headers is done. OK must hand an
 * ACTION_URL download command to the download service, which the test reads from the application's
 * queue of started services. After each test the server is stopped and the app's static download
 * engine and store are dropped, so the next test starts fresh.
 */
package com.soltevo.android.tdmpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.soltevo.android.tdmpro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.download.DownloadQueueManager;
import app.init.AppInitializer;
import app.ui.DownloadPromptActivity;
import download.DownloadRequest;
import download2.SqliteDownloadStore;
import registry.ActivityRegistry;

/**
 * The download prompt opened from another app: it checks the URL, shows what the server says
 * about the file, and its OK sends the download to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    /**
     * The body is all zero bytes; only its length matters, since the prompt reads it back from the
     * server as the size.
     */
    static final byte[] BODY = new byte[3000];

    HttpServer server;
    Application app;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device's storage is mounted and the user has chosen a download folder
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Prefers a private folder under the app's files directory for lastDir, so downloads never
        // need real external storage.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastDir", new java.io.File(app.getFilesDir(), "dl").getPath()).commit();
        // Port 0 lets the system choose a free port; url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/pdf");
            // /plain names the file unquoted, followed by a further parameter
            ex.getResponseHeaders().add("Content-Disposition", ex.getRequestURI().getPath().equals("/plain")
                    ? "attachment; filename=report.pdf; size=3000" : "attachment; filename=\"report.pdf\"");
            // Sends a fixed Content-Length of 3000, which is where the prompt's size and the
            // command's totalBytes come from.
            ex.sendResponseHeaders(200, BODY.length);
            // A write error is swallowed, so a client that closes the connection after reading the
            // headers does not make the handler throw.
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); } catch (java.io.IOException ignored) { }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // the next test starts a new app: drop this one's engine and store as a process end would
        DownloadQueueManager.instance = null;
        SqliteDownloadStore.instance = null;
        AppInitializer.initialized = false;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each idling the main looper for 100 ms and sleeping 50 ms. That is
        // about 25 seconds of real time, with the condition checked after each idle.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    TDMDownloadPromptActivity open(Intent intent) throws InterruptedException {
        TDMDownloadPromptActivity prompt = Robolectric.buildActivity(TDMDownloadPromptActivity.class, intent).setup().get();
        // Each poll first clicks away any first-run dialog in front of the prompt. The prompt only
        // counts as open once its own dialog is showing and isFetching is false.
        waitFor("the prompt", () -> { acceptFirstRun(prompt.dialog); return prompt.dialog != null && prompt.dialog.isShowing() && !prompt.isFetching; });
        return prompt;
    }

    Intent nextServiceCommand() {
        Intent next;
        // Takes started services off the queue until a download command appears, so the commands
        // it skips are gone. A second call will not see the same command again, and null means
        // none was sent.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // the app's start sends its own init command; only a download command counts here
            if (next.getComponent().getClassName().equals(ActivityRegistry.downloadService.getName())
                    && ((DownloadRequest) next.getSerializableExtra("command")).action == DownloadRequest.Action.ACTION_URL) return next;
        }
        return null;
    }

    @Test
    public void viewIntentShowsTheFileAndOkStartsIt() throws Exception {
        TDMDownloadPromptActivity prompt = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/get?id=7"))));
        // 2.93 matches 3000 bytes divided by 1024, rounded to two places.
        waitFor("the server's name and size", () -> prompt.localPathInput.getText().toString().equals("report.pdf")
                && prompt.sizeText.getText().toString().contains("2.93"));
        assertEquals(url("/get?id=7"), prompt.urlInput.getText().toString());
        assertEquals("application/pdf", prompt.mimeType);
        assertTrue(prompt.threadsText.getText().toString().startsWith(prompt.getString(R.string.threads)));
        prompt.okButton.performClick();
        waitFor("the prompt to close", prompt::isFinishing);
        Intent command = nextServiceCommand();
        DownloadRequest request = (DownloadRequest) command.getSerializableExtra("command");
        assertEquals(DownloadRequest.Action.ACTION_URL, request.action);
        // The command carries the URL exactly as the Intent gave it, including its query, together
        // with the name and byte count the server reported.
        assertEquals(url("/get?id=7"), request.items.getFirst().url);
        assertEquals("report.pdf", request.items.getFirst().fileName);
        assertEquals(BODY.length, request.items.getFirst().totalBytes);
    }

    @Test
    public void unquotedFileNameEndsAtItsSemicolon() throws Exception {
        TDMDownloadPromptActivity prompt = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/plain"))));
        waitFor("the server's size", () -> prompt.sizeText.getText().toString().contains("2.93"));
        // The name stops at the semicolon, so the size parameter that follows is not part of it.
        assertEquals("report.pdf", prompt.localPathInput.getText().toString());
    }

    @Test
    public void sendIntentTakesTheSharedText() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url("/x"));
        TDMDownloadPromptActivity prompt = open(send);
        // A SEND Intent's shared text is taken as the URL, just as a VIEW Intent's data is.
        assertEquals(url("/x"), prompt.urlInput.getText().toString());
        waitFor("the server's name", () -> prompt.localPathInput.getText().toString().equals("report.pdf"));
    }

    @Test
    public void emptyAndFtpUrlsAreRefused() throws Exception {
        TDMDownloadPromptActivity prompt = open(new Intent().putExtra("url", ""));
        assertEquals("", prompt.urlInput.getText().toString());
        prompt.okButton.performClick();
        // Any of three signs counts as a refusal: the OK button is hidden, a toast appears, or a
        // dialog other than the prompt is showing. After it, the prompt must still be open and no
        // command may have been sent.
        waitFor("the refusal", () -> !prompt.okButton.isShown() || ShadowToast.getLatestToast() != null
                || org.robolectric.shadows.ShadowDialog.getLatestDialog() != prompt.dialog);
        assertFalse(prompt.isFinishing());
        assertNull(nextServiceCommand());

        prompt.urlInput.setText("ftp://127.0.0.1/file.zip");
        prompt.okButton.performClick();
        // An FTP URL is refused with its own toast, and no command is sent.
        waitFor("the FTP toast", () -> prompt.getString(R.string.ftpLinksNotSupported).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prompt.isFinishing());
        assertNull(nextServiceCommand());

        // Calls the static check directly: an http URL passes and an FTP URL fails.
        assertTrue(DownloadPromptActivity.validateUrl(app, url("/ok"), false));
        assertFalse(DownloadPromptActivity.validateUrl(app, "ftp://127.0.0.1/f", false));
    }

    @Test
    public void typedUrlIsFetched() throws Exception {
        TDMDownloadPromptActivity prompt = open(new Intent().putExtra("url", ""));
        // Editing the field is enough to start a new fetch of the server's headers; OK is not
        // needed.
        prompt.urlInput.setText(url("/typed"));
        waitFor("the server's name, size and type", () -> prompt.localPathInput.getText().toString().equals("report.pdf")
                && prompt.sizeText.getText().toString().contains("2.93") && "application/pdf".equals(prompt.mimeType));
    }

    /** A first start asks for the licence and the privacy notice before the prompt: accept them. */
    static void acceptFirstRun(android.app.Dialog prompt) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Does nothing when no dialog is showing or when the latest dialog is the prompt's own.
        // This makes it safe to call on every poll.
        if (d == null || d == prompt || !d.isShowing()) return;
        // Both AlertDialog classes are handled because the latest dialog may be either. Button -1
        // is DialogInterface.BUTTON_POSITIVE, the accept button.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(-1).performClick();
        else if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(-1).performClick();
    }
}

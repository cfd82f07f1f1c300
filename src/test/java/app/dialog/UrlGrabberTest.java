/*
 * Drives the link grabber end to end under Robolectric. A local HTTP server serves one HTML page
 * plus dummy files, and the file manager activity is launched with a shared-text intent naming
 * that page; the test waits until six links are listed. It then checks, in order, that rows are
 * grouped by type, that the row menu's Send opens a chooser, that a resume keeps the built list,
 * that two selected rows become two queued downloads, and that a type filter and a text search
 * shrink the list. pump and waitFor stand in for Android's service delivery and the passing of
 * time, while stop resets static grabber and engine state between tests.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.tdmpro.main.TDMGUFileManagerActivity;
import com.soltevo.android.tdmpro.service.TDMDownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.download.DownloadQueueManager;
import app.download.DownloadTask2;
import app.init.AppInitializer;
import app.settings.Settings2;
import mimetype.MimeTypes;

/** The URL grabber: a page shared from another app is fetched, its file links listed by type, two queued. */
@RunWith(RobolectricTestRunner.class)
public class UrlGrabberTest {
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound, so the absolute link in the page matches the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Holds six links in different forms: relative, root-relative, an image source, absolute,
        // relative inside a folder, and one that answers 404. The test expects all six listed by
        // file name.
        String html = "<html><head><title>Files</title></head><body>"
                + "<a href=\"pack.zip\">zip</a><a href=\"/docs/report.pdf\">pdf</a>"
                + "<img src=\"img/pic.png\"><a href=\"" + base + "/music/song.mp3\">song</a>"
                + "<a href=\"video/clip.mp4\">clip</a><a href=\"missing.avi\">gone</a></body></html>";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path other than /page.html answers with the same 1000 zero bytes as a binary
            // file.
            byte[] body = path.equals("/page.html") ? html.getBytes(StandardCharsets.UTF_8) : new byte[1000];
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html" : "application/octet-stream");
            // Any path containing "missing" answers 404. The length -1 tells HttpServer that no
            // body follows.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
            // A 404 or HEAD answer carries headers only; every other answer writes its body.
            if (!path.contains("missing") && !exchange.getRequestMethod().equals("HEAD")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
        // The next test starts a new app: drop this one's grabber state and engine as a process end would.
        UrlGrabberActivity.searchQuery = "";
        UrlGrabberActivity.filterSelections = null;
        UrlGrabberActivity.activeFilters = null;
        DownloadQueueManager.instance = null;
        AppInitializer.initialized = false;
    }

    /**
     * Kept across pump calls, so commands reach the same service instance until that instance
     * stops itself.
     */
    ServiceController<TDMDownloadService> service;
    int startId;

    /** Hands the commands the app sent to its download service to the real service, as Android would. */
    void pump() {
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop therefore ends only once
        // every queued command has been delivered, including commands sent during delivery.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A service that stopped itself is replaced by a new one, as Android would create it
            // again for the next command.
            if (service == null || shadowOf(service.get()).isStoppedBySelf())
                service = Robolectric.buildService(TDMDownloadService.class, intent).create();
            // startId grows by one with each command, as the system numbers start requests.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Polls for up to 30 seconds of wall time. Each round delivers service commands, runs
     * main-looper tasks due within the next 100 ms of looper time, and sleeps 50 ms so the
     * grabber's background threads can progress.
     */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any pumping, so a state already reached returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pump();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void sharedPageLinksAreListedByTypeAndSelectedOnesQueued() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, base + "/page.html").putExtra("searchNow", true);
        // Granted up front, so no media permission is missing when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_EXTERNAL_STORAGE");
        // setup runs the activity through create, start and resume in one call.
        ActivityController<TDMGUFileManagerActivity> controller = Robolectric.buildActivity(TDMGUFileManagerActivity.class, send).setup();
        TDMGUFileManagerActivity activity = controller.get();
        // The six rows include missing.avi even though it answers 404. The wait also needs the
        // grabber's static flags to show that the search has ended.
        waitFor("the page's links", () -> activity.results != null && activity.results.size() == 6
                && UrlGrabberActivity.resultsReady && !UrlGrabberActivity.isSearching);

        // Rows come grouped by type: each file's group sort never goes down the list.
        ListView list = activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        int lastGroup = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row each time, so each name is read
            // straight from the adapter's data.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.FILE_NAME);
            names.add(name.getText().toString());
            // The greedy match strips everything up to the last dot: "report.pdf" gives "pdf".
            String ext = name.getText().toString().replaceAll(".*\\.", "");
            int group = MimeTypes.getInstance().getByExtension(ext).groupSort;
            // Grouped means groupSort never decreases down the list; the starting value of -1 lets
            // the first row pass.
            assertTrue(names + " not grouped by type", group >= lastGroup);
            lastGroup = group;
        }
        System.out.println("grabber rows: " + names);
        assertTrue(names.containsAll(List.of("clip.mp4", "song.mp3", "pic.png", "report.pdf", "pack.zip", "missing.avi")));

        // Send on a row offers the apps that open its link.
        int song = names.indexOf("song.mp3");
        // The long click gets the row's own view and passes the row index as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(song, null, list), song, song);
        ShadowLooper.idleMainLooper();
        // The row menu is expected to be the newest popup window, with a ListView as its content.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int sendRow = 0;
        while (!String.valueOf(menu.getAdapter().getItem(sendRow)).equals(activity.getString(R.string.send))) sendRow++;
        menu.performItemClick(null, sendRow, sendRow);
        // A one-element array, so the lambda can store the chooser once it appears.
        Intent[] chooser = new Intent[1];
        waitFor("the chooser", () -> {
            // getNextStartedActivity removes each intent, so other activities started meanwhile
            // are dropped here.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The chooser wraps the view intent, and that intent's data is the song's absolute link
        // exactly as it appears in the page.
        assertEquals(base + "/music/song.mp3", ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        // Back on the screen with no setting or media access changed, the list is kept, not rebuilt.
        Object adapter = activity.resultAdapter;
        // Even with this flag set, the pause and resume below must leave the same adapter in
        // place.
        UrlGrabberActivity.refreshOnResume = true;
        controller.pause().resume();
        // Twenty rounds of looper time and sleep give any rebuild the chance to happen before the
        // identity check.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("rebuilt on resume", adapter == activity.resultAdapter);

        // The user picks two rows and taps "download selected".
        Settings2.setLastDir(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl").getPath());
        for (String pick : List.of("clip.mp4", "report.pdf")) {
            int pos = names.indexOf(pick);
            // A plain click on a row toggles its selection; the row view, position and adapter id
            // are passed as a real tap would pass them.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        }
        assertEquals(2, activity.resultAdapter.getSelectedUrls().length);
        shadowOf(activity).clickMenuItem(115);
        waitFor("two downloads in the queue", () -> {
            DownloadQueueManager queue = DownloadQueueManager.getInstance();
            // downloads stays null until the engine has built its list.
            return queue.downloads != null && queue.downloads.size() == 2;
        });
        List<String> queued = new ArrayList<>();
        for (DownloadTask2 task : DownloadQueueManager.getInstance().downloads) queued.add(task.request.url);
        // Relative links are resolved against the page. "video/clip.mp4" becomes base +
        // "/video/clip.mp4", and "/docs/report.pdf" becomes base + "/docs/report.pdf".
        assertTrue(queued.toString(), queued.containsAll(List.of(base + "/video/clip.mp4", base + "/docs/report.pdf")));

        // Filtering out the video type, then searching for a text, narrows the list.
        activity.applyFilter(activity.getString(R.string.video_filter), false);
        activity.startNewSearch();
        // Six rows less clip.mp4 and missing.avi, the two video files, leave four.
        waitFor("rows without video", () -> UrlGrabberActivity.resultsReady && activity.results.size() == 4);
        // searchQuery is static, which is why stop resets it after each test.
        UrlGrabberActivity.searchQuery = "song";
        activity.startNewSearch();
        // Only song.mp3 contains "song", so the search leaves one row.
        waitFor("the searched row", () -> UrlGrabberActivity.resultsReady && activity.results.size() == 1);
        // Each result is a map that keeps the file name under "filename".
        assertEquals("song.mp3", activity.results.get(0).get("filename"));
    }
}

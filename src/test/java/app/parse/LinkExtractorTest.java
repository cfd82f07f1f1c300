/*
 * Runs LinkExtractor.fetchPage against a JDK HttpServer on a free loopback port, started fresh
 * before each test and stopped after it. One page mixes relative, parent-relative,
 * absolute-with-fragment, duplicate, fragment-only and mailto links with an img and a video that
 * has a poster. The test expects exactly five resolved addresses, each with its type, poster and
 * referer. An empty page must give no links, a 404 must throw with a "Could not get Links: 404"
 * message, and a closed port must throw ConnectException.
 */
package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.MediaResource;

/** The link extraction the URL grabber rests on, against a page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LinkExtractorTest {
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port. The page's absolute link embeds it, so it is
        // read from getAddress() before the page text is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Expected outcome: the #p2 fragment is stripped, the second clip.mp4 yields no second
        // entry, and #top and the mailto link yield none, leaving five addresses.
        page("/site/page.html", "<html><head><title>Files</title></head><body>"
                + "<a href=\"clip.mp4\">clip</a><a href='../music/song.mp3'>song</a>"
                + "<a href=\"http://127.0.0.1:" + server.getAddress().getPort() + "/docs/report.pdf#p2\">report</a>"
                + "<a href=\"clip.mp4\">again</a><a href=\"#top\">top</a><a href=\"mailto:a@b.c\">mail</a>"
                + "<img src=\"/img/pic.png\" alt=\"Picture\"><video src=\"movie.webm\" poster=\"poster.jpg\"></video>"
                + "</body></html>");
        page("/site/empty.html", "");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void page(String path, String html) {
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // In HttpServer a length of -1 means no body; 0 would mean chunked. The empty page
            // therefore goes out with no body at all.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    Map<String, MediaResource> byName(ArrayList<MediaResource> links) {
        Map<String, MediaResource> map = new TreeMap<>();
        // Later entries with the same name overwrite earlier ones, so comparing this map's size
        // with the list's size detects duplicates.
        for (MediaResource r : links) map.put(r.name, r);
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resolvesRelativeAndAbsoluteLinksOnceEachWithTheirType() throws Exception {
        LinkExtractor extractor = new LinkExtractor(false, "test", false, false);
        // Passes the extractor's own visitedUrls table as the visited set.
        ArrayList<MediaResource> links = extractor.fetchPage(base + "/site/page.html", true, null, extractor.visitedUrls, null);
        Map<String, MediaResource> found = byName(links);
        assertEquals("one entry per address: " + found.keySet(), links.size(), found.size());
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(
                base + "/site/clip.mp4", base + "/music/song.mp3", base + "/docs/report.pdf",
                base + "/img/pic.png", base + "/site/movie.webm")), found.keySet());
        // The assertions expect the video's mimeType field to carry the resolved poster address,
        // not a MIME type.
        assertEquals(MediaResource.ResourceType.Video, found.get(base + "/site/movie.webm").type);
        assertEquals(base + "/site/poster.jpg", found.get(base + "/site/movie.webm").mimeType);
        assertEquals(MediaResource.ResourceType.Image, found.get(base + "/img/pic.png").type);
        assertEquals(MediaResource.ResourceType.None, found.get(base + "/music/song.mp3").type);
        assertEquals(base + "/site/page.html", found.get(base + "/site/clip.mp4").referer);

        // With the tag-title setting, a tagged file takes its alt text as name, keeping the extension.
        LinkExtractor titled = new LinkExtractor(false, "test", true, false);
        ArrayList<MediaResource> named = titled.fetchPage(base + "/site/page.html", true, null, titled.visitedUrls, null);
        // The alt text "Picture" plus the ".png" of /img/pic.png is expected in the url field. The
        // entry is still found under its address as name.
        assertEquals("Picture.png", byName(named).get(base + "/img/pic.png").url);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptyPageMissingPageAndUnreachableHost() throws Exception {
        LinkExtractor extractor = new LinkExtractor(false, "test", false, false);
        // Each call gets a new Hashtable, so pages recorded by earlier calls cannot affect the
        // result.
        assertTrue(extractor.fetchPage(base + "/site/empty.html", true, null, new Hashtable(), null).isEmpty());
        try {
            extractor.fetchPage(base + "/site/missing.html", true, null, new Hashtable(), null);
            fail("a 404 page gives links");
        } catch (Exception e) {
            // The 404 must surface as an exception whose message starts with the status, not as an
            // empty list.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not get Links: 404"));
        }
        int unused;
        // Binds a loopback port and closes it when the try block ends, leaving a port with nothing
        // listening, so the fetch below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            unused = socket.getLocalPort();
        }
        try {
            extractor.fetchPage("http://127.0.0.1:" + unused + "/page.html", true, null, new Hashtable(), null);
            fail("an unreachable host gives links");
        } catch (java.net.ConnectException expected) {
        }
    }
}

package kotlinx.coroutines;

import java.util.ArrayList;
import java.util.Hashtable;

import app.media.MediaResource;
import app.parse.LinkExtractor;

/**
 * App-wide texts and switches that AppInitializer sets at start and the screens read.
 */
public class e0_2
{
	/** Marks a lazy value that is not computed yet. */
	public static final e0_2 i = new e0_2();

	/** Files and cache folder paths. */
	public static String E, B;
	/** Short app name and app name. */
	public static String j, k;
	/** Open-source licences, EULA and privacy-policy texts. */
	public static String l, m, n;
	/** Help page addresses: English, Spanish, French, Italian, Portuguese. */
	public static String o, p, q, r, s;
	/** The first-run preference key. */
	public static String t;
	/**
	 * u: show the open-source licences item; v: show the privacy item; x: licences in a message
	 * dialog; A: show the exit item; w: default of the storage access setting; y: cookies;
	 * z: thumbnail disk cache; C: storage permission mode; D: trim the thumbnail cache.
	 */
	public static boolean u, v, x, A, w, y, z, C, D;
	/**
	 * 0 until set.
	 */
	public static int edition;

	/** The link extractor of the last page search. */
	public static LinkExtractor a;

	/**
	 * A link extractor over a page the browser has already loaded: html is the page source,
	 * previousResults the resources the browser recorded and framePages the sources of its
	 * frames by address. Frames not among them are fetched when followFrames is set. The
	 * extractor becomes the current one (a) so the search can be stopped.
	 */
	public static LinkExtractor f(String url, String html, ArrayList<MediaResource> previousResults, String userAgent, boolean useCookies, boolean tagTitles, Hashtable<String, String> framePages, boolean followFrames) {
		// Link extraction is configured by cookies, user agent, title tagging and frame following;
		// they cannot be changed after this point.
		LinkExtractor extractor = new LinkExtractor(useCookies, userAgent, tagTitles, followFrames);
		// a is replaced before parsing starts, so a stop of the search reaches this extractor
		// while parseHtml is still running.
		a = extractor;
		// The extractor's own visitedUrls is passed in, and the found links are kept on the
		// extractor that is returned.
		extractor.links = extractor.parseHtml(html, true, url, previousResults, extractor.visitedUrls, framePages);
		return extractor;
	}
}

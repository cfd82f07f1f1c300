package kotlinx.coroutines;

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
	public static int edition;

	/** The link extractor of the last page search. */
	public static LinkExtractor a;
}

package parsing;

/**
 * Compares page addresses the way the browser's download checks need: the scheme is left out, so
 * http and https forms of one address match, and an address matches every longer address that
 * begins with it.
 */
public final class UrlMatcher
{
	public static boolean matchUrl(String url, String prefix, boolean ignoreCase)
	{
		// A null address or prefix never matches.
		if (url == null || prefix == null) {
			return false;
		}
		String a = stripScheme(url);
		String b = stripScheme(prefix);
		return ignoreCase ? a.toLowerCase().startsWith(b.toLowerCase()) : a.startsWith(b);
	}

	static String stripScheme(String url)
	{
		int i = url.indexOf("://");
		return i >= 0 ? url.substring(i + 3) : url;
	}
}

package app.text;

import android.net.Uri;

/** Texts built from a URL. */
public final class UrlText {

    private UrlText() {
    }

    /**
     * The subject line for sharing a link: the file name the URL ends in, else its host, else the
     * URL itself. E.g. "https://example.com/files/a.zip?x=1" gives "a.zip".
     */
    public static String shareTextFor(String url) {
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        if (name != null && !name.trim().equals("")) {
            return name;
        }
        String host = uri.getHost();
        if (host != null && !host.equals("")) {
            return host;
        }
        // Reached only when there is neither a usable segment nor a host.
        return url;
    }
}

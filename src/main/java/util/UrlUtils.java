package util;

import java.net.URL;

import app.media.MediaResource;

/**
 * Small helpers for link names and request headers of the link grabber.
 */
public final class UrlUtils {

    /** The file name shown for a link that got no name of its own: its last path segment, or its host. */
    public static String fallbackUrl(String link) {
        if (link == null)
            return null;
        String name = null;
        // A failure in sanitizeUrl is ignored and handled like a missing name.
        try {
            name = MediaResource.sanitizeUrl(link);
        } catch (Exception e) {
        }
        if (name == null || name.trim().equals("")) {
            try {
                // If the link is not a valid URL, the link itself becomes the name.
                name = new URL(link).getHost();
            } catch (Exception e) {
                name = link;
            }
        }
        return name;
    }

    /** The page address to send as Referer: an http(s) address without its fragment, else null. */
    public static String toReferer(String pageUrl) {
        if (pageUrl == null)
            return null;
        String referer = pageUrl.trim();
        if (!(referer.startsWith("http://") || referer.startsWith("https://")))
            return null;
        int hash = referer.indexOf('#');
        if (hash >= 0)
            referer = referer.substring(0, hash);
        return referer;
    }

    /** Cuts a text to max characters, ending it with "..." when cut. */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max)
            return text;
        // For example, "abcdefgh" with max 6 gives "abc...". When max is below 3, the result is
        // just "...", which may be longer than max.
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** A byte count as text with the given number of decimals: B, KB, MB or GB. */
    public static String formatSize(int decimals, long bytes) {
        // Binary units: 1536 bytes with 1 decimal gives "1.5 KB", while under 1024 there are no
        // decimals ("512 B"). String.format uses the default locale, so the separator may be a
        // comma.
        String format = "%." + decimals + "f %s";
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(format, bytes / (1024.0 * 1024 * 1024), "GB");
        if (bytes >= 1024L * 1024)
            return String.format(format, bytes / (1024.0 * 1024), "MB");
        if (bytes >= 1024L)
            return String.format(format, bytes / 1024.0, "KB");
        return bytes + " B";
    }
}

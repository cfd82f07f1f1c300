package app.parse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import app.media.MediaResource;
import app.text.StringTransformer;

/**
 * Turns the links LinkExtractor finds in a page into MediaResource entries: decodes and resolves
 * each link against its page, drops what is no downloadable address and what was seen before.
 */
public final class HtmlParser {
    /** Decodes the character references of attribute values; null leaves them as written. */
    public final StringTransformer state;
    /** Name files by the title or alt text of their tag (the tag-title setting). */
    public final boolean compatMode;
    /** Set to stop a running scan. */
    public volatile boolean stopped;

    public HtmlParser(androidx.constraintlayout.core.state.b_2 sharedState, boolean compatMode) {
        this.state = sharedState;
        this.compatMode = compatMode;
    }

    /**
     * Adds the link as a resource of the given type to out and seen, keyed by its absolute
     * address. title is the tag's title or alt text, thumbnail a preview image address, parentUrl
     * the frame page the link was found in (null: the page itself).
     *
     * @return the absolute address, or null when the link is no http(s) address or already seen
     */
    public String addResource(MediaResource.ResourceType type, String link, String pageUrl, String title, String thumbnail, String parentUrl, ArrayList out, Hashtable seen) {
        // Fragments are cut off here, so links that differ only after '#' count once.
        String absolute = absoluteUrl(link, pageUrl);
        if (absolute == null || seen.containsKey(absolute))
            return null;

        MediaResource resource = new MediaResource();
        resource.type = type;
        resource.name = absolute;
        resource.referer = pageUrl;
        resource.pageUrl = parentUrl != null ? parentUrl : pageUrl;
        // The thumbnail's absolute address is kept in mimeType.
        if (thumbnail != null)
            resource.mimeType = absoluteUrl(thumbnail, pageUrl);
        resource.url = resolveUrl(MediaResource.sanitizeUrl(absolute), title, type, absolute);

        // The same object goes into seen and out.
        seen.put(absolute, resource);
        out.add(resource);
        return absolute;
    }

    /**
     * The file name shown for a link: with the tag-title setting on and a title given, the title
     * with the file's extension; otherwise fileName. Null for an empty name.
     */
    public String resolveUrl(String fileName, String title, MediaResource.ResourceType type, String link) {
        // A blank file name gives null even when a title is set.
        if (fileName == null || fileName.trim().equals(""))
            return null;
        if (compatMode && title != null && !title.trim().equals("")) {
            // Characters not allowed in file names become '_': "My: clip" gives "My_ clip".
            String name = title.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            int dot = fileName.lastIndexOf('.');
            // The extension is added unless the title already ends with it, ignoring case:
            // "clip.MP4" stays, "clip" with "a.mp4" gives "clip.mp4". A name whose only dot is its
            // first character gets none.
            if (dot > 0 && !name.toLowerCase().endsWith(fileName.substring(dot).toLowerCase()))
                name = name + fileName.substring(dot);
            return name;
        }
        return fileName;
    }

    private String absoluteUrl(String link, String pageUrl) {
        if (link == null)
            return null;
        String value = link.trim();
        // Character references are decoded before the emptiness and '#' checks.
        if (state != null)
            value = state.transform(value);
        if (value.equals("") || value.startsWith("#"))
            return null;
        try {
            // Relative links resolve against the page; without one only absolute addresses parse.
            // Unparseable links throw and give null.
            URL url = pageUrl != null ? new URL(new URL(pageUrl), value) : new URL(value);
            String protocol = url.getProtocol();
            // mailto:, ftp: and other schemes are no download address here.
            if (!protocol.equals("http") && !protocol.equals("https"))
                return null;
            String absolute = url.toString();
            int hash = absolute.indexOf('#');
            return hash >= 0 ? absolute.substring(0, hash) : absolute;
        } catch (Exception e) {
            return null;
        }
    }
}

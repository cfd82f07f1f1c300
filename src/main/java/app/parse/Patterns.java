package app.parse;

import java.util.regex.Pattern;

/**
 * The expressions LinkExtractor scans a page with. Attribute patterns keep the quote in group 1
 * and the value in group 2.
 */
public final class Patterns {
    /**
     * (?s) lets a block span lines; the lazy .*? keeps each video element separate.
     */
    public static final Pattern VIDEO_BLOCK_PATTERN = Pattern.compile("(?is)<video\\b.*?</video>");
    /**
     * The lookbehind stops matches inside names like data-src; \1 ends the value at the same quote
     * it opened with, so the other quote may appear inside.
     */
    public static final Pattern VIDEO_URL_PATTERN = Pattern.compile("(?i)(?<![\\w-])src\\s*=\\s*([\"'])(.*?)\\1");
    public static final Pattern VIDEO_THUMB_PATTERN = Pattern.compile("(?i)(?<![\\w-])poster\\s*=\\s*([\"'])(.*?)\\1");
    public static final Pattern VIDEO_TITLE_PATTERN = Pattern.compile("(?i)(?<![\\w-])title\\s*=\\s*([\"'])(.*?)\\1");

    public static final Pattern IMAGE_BLOCK_PATTERN = Pattern.compile("(?i)<img\\b[^>]*>");
    public static final Pattern IMAGE_URL_PATTERN = Pattern.compile("(?i)(?<![\\w-])src\\s*=\\s*([\"'])(.*?)\\1");
    public static final Pattern IMAGE_ALT_PATTERN = Pattern.compile("(?i)(?<![\\w-])alt\\s*=\\s*([\"'])(.*?)\\1");

    /** href and src values, quoted or not; group 1 is the value. */
    public static final Pattern URL_PATTERN = Pattern.compile("(?i)(?<![\\w-])(?:href|src)\\s*=\\s*[\"']?([^\"'\\s>]+)");

    public static final Pattern TITLE_PATTERN = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    /**
     * Matches both iframe and frame tags.
     */
    public static final Pattern IFRAME_PATTERN = Pattern.compile("(?i)<i?frame\\b[^>]*>");
    public static final Pattern IFRAME_SRC_PATTERN = Pattern.compile("(?i)(?<![\\w-])src\\s*=\\s*([\"'])(.*?)\\1");
}

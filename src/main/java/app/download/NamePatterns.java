package app.download;

import java.util.regex.Pattern;

/**
 * Patterns for file names.
 */
public final class NamePatterns {

    /** A name with an extension: base, dot, then 1-10 letters or digits. */
    public static final Pattern FILE_NAME = Pattern.compile("^(.+)\\.([A-Za-z0-9]{1,10})$");
}

package app.network;

import java.util.regex.Pattern;

import app.network2.NetworkUtils;

/**
 * Pieces of a data: URL (data:[type][;base64],payload) as the download prompt reads them.
 */
public final class DataUris {

    public static final String PREFIX = "data:";

    /** The marker after the type and its ";": "base64,". */
    public static final String ENCODING_MARKER = NetworkUtils.base64Marker;

    /**
     * For "data:text/plain;base64,..." group 1 is "text/plain" (may be empty), group 2 ";base64";
     * the match ends at the comma.
     */
    public static final Pattern DATA_PATTERN = Pattern.compile("^data:([^;,]*)(;[^,]*)?,", Pattern.CASE_INSENSITIVE);

    /** The file name the engine will give the payload; dflt when none can be made. */
    public static String fileNameFor(String url, String dflt) {
        String name = NetworkUtils.resolveFileName(url, dflt);
        return name != null ? name : dflt;
    }
}

/*
 * Turns download state codes into names and builds a StringBuilder from two strings.
 */
package android.support.v4.media;

/**
 * Text helpers for download states and labels.
 */
public final class StringHelper {

    private static final String[] STATE_NAMES = {"NEW", "QUEUED", "DOWNLOADING", "PAUSED", "COMPLETED", "FAILED", "CANCELLED",
            "RESUMING", "UNUSED", "CANCELLING", "SEGMENT_ERROR", "PAUSING", "HISTORY", "MERGING"};

    /**
     * Code 1 is NEW and 14 is MERGING, one above the array index; anything outside 1..14 returns
     * its digits, so 15 gives "15".
     */
    public static String stateName(int state) {
        if (state < 1 || state > STATE_NAMES.length) {
            return String.valueOf(state);
        }
        return STATE_NAMES[state - 1];
    }

    public static StringBuilder builderOf(String first, String second) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        return sb;
    }
}

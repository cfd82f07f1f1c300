/*
 * Orders file-entry maps by their "filedate" string, compared as case-insensitive text rather than
 * as parsed dates; when ascending is false the result is negated.
 */
package filesort;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Comparator used for date
 */
public final class FileDateComparator implements Comparator {

    public final boolean ascending;

    public FileDateComparator(boolean asc) {
        ascending = asc;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        // Both arguments must be HashMap entries, or the cast throws ClassCastException.
        HashMap h1 = (HashMap) o1;
        HashMap h2 = (HashMap) o2;

        String date1 = (String) h1.get("filedate");
        String date2 = (String) h2.get("filedate");

        if (ascending) {
            return date1.compareToIgnoreCase(date2);
        }
        return (date1.compareToIgnoreCase(date2) * -1);
    }
}

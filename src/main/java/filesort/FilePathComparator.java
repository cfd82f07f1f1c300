/*
 * Orders file-entry maps by their full "filepath" string, compared case-insensitively; when
 * ascending is false the result is negated.
 */
package filesort;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Comparator used for filepath
 */
public final class FilePathComparator implements Comparator {

    public final boolean ascending;

    public FilePathComparator(boolean asc) {
        ascending = asc;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        HashMap h1 = (HashMap) o1;
        HashMap h2 = (HashMap) o2;

        // An entry without "filepath" gives null, which throws when compared.
        String path1 = (String) h1.get("filepath");
        String path2 = (String) h2.get("filepath");
        if (ascending) {
            return path1.compareToIgnoreCase(path2);
        }
        return (path1.compareToIgnoreCase(path2) * -1);
    }
}

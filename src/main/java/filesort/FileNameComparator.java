/*
 * Orders file-entry maps by the last segment of their "filename" value, compared
 * case-insensitively; when ascending is false the result is negated.
 */
package filesort;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Comparator used for filename
 */
public final class FileNameComparator implements Comparator {

    public final boolean ascending;

    public FileNameComparator(boolean asc) {
        ascending = asc;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        HashMap h1 = (HashMap) o1;
        HashMap h2 = (HashMap) o2;

        String fname1 = (String) h1.get("filename");
        String fname2 = (String) h2.get("filename");

        // If there is no "/", lastIndexOf gives -1, and -1+1 keeps the whole string. For example,
        // "a/b/Song.mp3" becomes "Song.mp3".
        fname1 = fname1.substring(fname1.lastIndexOf("/") + 1);
        fname2 = fname2.substring(fname2.lastIndexOf("/") + 1);

        if (ascending) {
            return fname1.compareToIgnoreCase(fname2);
        }
        return (fname1.compareToIgnoreCase(fname2) * -1);
    }
}

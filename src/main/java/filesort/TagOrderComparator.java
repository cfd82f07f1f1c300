/*
 * Orders tag-group name strings by the groupSort that MimeTypes gives them, then by
 * case-insensitive name. It always sorts ascending.
 */
package filesort;

import java.util.Comparator;

import mimetype.MimeTypes;

/**
 * Comparator used for tag group, sort by group order, then by name
 */
public final class TagOrderComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {

        MimeTypes.GroupInfo g1 = MimeTypes.getInstance().getGroup((String)o1);
        MimeTypes.GroupInfo g2 = MimeTypes.getInstance().getGroup((String)o2);

        // A name that MimeTypes does not know counts as -1. It therefore sorts before any group
        // whose groupSort is zero or more.
        Integer val = (g1 != null ? Integer.valueOf(g1.groupSort) : Integer.valueOf(-1)).compareTo((g2 != null ? Integer.valueOf(g2.groupSort) : Integer.valueOf(-1)));
        if (val == 0) {
            return ((String)o1).compareToIgnoreCase((String)o2);
        }

        return val;
    }
}

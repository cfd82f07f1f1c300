package domain;

import java.util.Comparator;

/**
 * Orders host names: the current host first, then hosts of the current site (same second-level
 * domain), then the rest alphabetically, ignoring case. With null host and domain it is a plain
 * alphabetical order.
 */
public final class DomainComparator implements Comparator<String> {

    public final String sld;
    public final String host;

    public DomainComparator(String sld, String host) {
        this.sld = sld;
        this.host = host;
    }

    private int rank(String name) {
        if (name == null) return 3;
        if (host != null && name.equalsIgnoreCase(host)) return 0;
        // A name belongs to the site when it equals sld or ends in "." plus sld, ignoring case. So
        // "a.example.com" matches sld "example.com", but "notexample.com" does not.
        if (sld != null && !sld.isEmpty() && (name.equalsIgnoreCase(sld) || name.toLowerCase().endsWith("." + sld.toLowerCase()))) return 1;
        return 2;
    }

    @Override
    public int compare(String a, String b) {
        // Ranks lie in 0..3, so the difference cannot overflow. Null names sort last, and two
        // nulls compare equal.
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a == null || b == null) return 0;
        return a.compareToIgnoreCase(b);
    }
}

/*
 * Orders blocked-domain rows by their "urlname" values for DomainBlockActivity.buildItems,
 * delegating the string comparison to a domain.DomainComparator built with two null arguments.
 */
package app.browser;


import java.util.Comparator;
import java.util.HashMap;

public final class DomainComparator implements Comparator<HashMap<String, Object>> {
    public final domain.DomainComparator cp = new domain.DomainComparator(null, null);

    @Override
    public final int compare(HashMap<String, Object> currentObj, HashMap<String, Object> currentObj2) {
        String o1 = (String) currentObj.get("urlname");
        String o2 = (String) currentObj2.get("urlname");

        return cp.compare(o1, o2);
    }
}

/*
 * Comparator chosen by kind. Kind 6 orders NetworkAdapter objects by ascending priority, and any
 * other kind orders InetAddress objects by their score in HttpUtils.addressScores, lowest first.
 * Callers must pass objects of the type that matches the kind, or the casts throw.
 */
package app.browser;

import net.HttpUtils;
import app.network2.NetworkAdapter;

import java.net.InetAddress;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (kind) {
            case 6:
                NetworkAdapter v1 = (NetworkAdapter) o1;
                NetworkAdapter v2 = (NetworkAdapter) o2;
                // Example: priorities 1 and 5 give -4, so the priority 1 adapter sorts first.
                return (v1.priority - v2.priority);
            default:
                InetAddress i1 = (InetAddress) o1;
                InetAddress i2 = (InetAddress) o2;
                ConcurrentHashMap<InetAddress,Integer> map = HttpUtils.addressScores;
                // Addresses with no score count as 0, so untried addresses sort ahead of used and
                // failing ones.
                int f1 = map.containsKey(i1)? map.get(i1).intValue() : 0;
                int f2 = map.containsKey(i2) ? map.get(i2).intValue() : 0;
                return (f1 - f2);
        }
    }
}

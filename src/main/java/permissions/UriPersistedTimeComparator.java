/*
 * Orders UriPermission objects by getPersistedTime(). It returns -1 only when the first one was
 * persisted strictly earlier, and otherwise returns 1.
 */
package permissions;

import android.content.UriPermission;

import java.util.Comparator;

public final class UriPersistedTimeComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		UriPermission uri1 = (UriPermission) o1;
		UriPermission uri2 = (UriPermission) o2;
		return uri1.getPersistedTime() < uri2.getPersistedTime() ? -1 : 1;
	}
}

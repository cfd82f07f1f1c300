/*
 * A Map that can also hand back the object backing it.
 */
package app.collections;

import java.util.Map;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface BackingMap<K, V> extends Map<K, V>, KMappedMarker {
    Object getBackingObject();
}

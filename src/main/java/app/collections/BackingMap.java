package app.collections;

import java.util.Map;

import markers.KotlinMarker;

/**
 * A Map that can also hand out its backing object through getBackingObject.
 */
public interface BackingMap<K, V> extends Map<K, V>, KotlinMarker {
    Object getBackingObject();
}

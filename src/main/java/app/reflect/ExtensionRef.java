package app.reflect;

/**
 * Combines the mutable extension reference and property reference contracts, adding no members.
 */
public interface ExtensionRef<T, V> extends MutableExtensionRef<T, V>, PropertyRef<V> {
}

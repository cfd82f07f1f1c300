package app.reflect;

import app.function.ValueMapper;

/**
 * A property reference that is also a ValueMapper from T to V, plus reset.
 */
public interface MutableExtensionRef<T, V> extends PropertyRef<V>, ValueMapper<T, V> {
    void reset();
}

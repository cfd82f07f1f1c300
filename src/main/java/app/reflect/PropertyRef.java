package app.reflect;

/**
 * A Callable returning V that adds no members of its own.
 */
public interface PropertyRef<V> extends Callable<V> {
}

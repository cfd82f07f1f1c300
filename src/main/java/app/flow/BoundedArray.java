package app.flow;

/**
 * Holds an array of slots together with two counters.
 */
public abstract class BoundedArray<S extends Predicate2<?>> {

    /**
     * The counters are not kept in step with the array by this class.
     */
    public S[] items;
    public int count;
    public int capacity;
}

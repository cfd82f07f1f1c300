package app.flow;

/**
 * Base class for a check on a value.
 *
 * @param <F> the type of value to be tested
 */
public abstract class Predicate2<F> {

    /*
     * Tests the given value.
     *
     * @param which the value to be tested
     */
    public abstract boolean test(F which);

}

/*
 * Contract for a value read through getValue.
 */
package app.lazy;

public interface Lazy<T> {
    T getValue();
}

/*
 * Contract pairing a source iterator with a function that gives each element's key.
 */
package app.collections;

import java.util.Iterator;

public interface KeySource<T, K> {
    K keyOf(T element);
    Iterator<T> sourceIterator();
}

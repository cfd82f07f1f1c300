/*
 * Adapts an Iterable into a Kotlin Sequence whose iterator comes straight from the wrapped source
 * on every call.
 */
package app.collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class IterableWrapper implements Sequence<Object> {
    public final Iterable source;

    public IterableWrapper(Iterable iterable) {
        source = iterable;
    }

    @Override
    public final Iterator<Object> iterator() {
        return source.iterator();
    }
}

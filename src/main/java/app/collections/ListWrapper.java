/*
 * Read-only List view that shows the wrapped list in reverse order without copying it; size
 * delegates directly and get maps each index to its mirror position.
 */
package app.collections;

import java.util.AbstractList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public final class ListWrapper<T> extends AbstractList<T> {
    public final List<T> list;

    public ListWrapper(List<? extends T> list) {
        this.list = (List<T>) list;
    }

    @Override
    public final T get(int index) {
        // For size 3 the valid range is 0..2 and get(0) reads list.get(2); an empty list gives
        // 0..-1, so every index throws.
        IntRange validRange = new IntRange(0, CollectionsKt.getLastIndex(this));
        boolean valid = index >= 0 && index <= validRange.getLast();
        if (!valid) {
            throw new IndexOutOfBoundsException("Element index " + index + " must be in range ["
                    + (new IntRange(0, CollectionsKt.getLastIndex(this))) + "].");
        }
        // Elements are read back to front
        return list.get(CollectionsKt.getLastIndex(this) - index);
    }

    @Override
    public final int size() {
        return list.size();
    }
}

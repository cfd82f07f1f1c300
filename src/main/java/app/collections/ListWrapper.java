package app.collections;

import java.util.List;

import ranges.IntRange;
import ranges.IntSpan;
import app.util2.DownloadManager;

/**
 * Reversed read-only view over list; list is not copied, so later changes to it show through.
 */
public final class ListWrapper<T> extends AbstractList<T> {
    public final List<T> list;

    public ListWrapper(List<? extends T> list) {
        this.list = (List<T>) list;
    }

    @Override
    public final T get(int index) {
        IntSpan validRange = new IntRange(0, DownloadManager.lastIndex(this));
        // Index 0 reads the element at lastIndex and the last index reads element 0; negative
        // indices are rejected before mapping.
        boolean valid = index >= 0 && index <= validRange.last;
        if (!valid) {
            throw new IndexOutOfBoundsException("Element index " + index + " must be in range ["
                    + (new IntRange(0, DownloadManager.lastIndex(this))) + "].");
        }
        // Elements are read back to front
        return list.get(DownloadManager.lastIndex(this) - index);
    }

    @Override
    public final int getSize() {
        return list.size();
    }
}

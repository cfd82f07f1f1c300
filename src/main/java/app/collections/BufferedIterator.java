/*
 * Iterator that buffers one element ahead, pulled from a FilterState source, and drops any element
 * whose key was already seen. hasNext does the fetching and records the outcome in state; next
 * hands out the buffered value only after hasNext reports one. Fetching casts this to FilterState,
 * so subclasses must be of that type.
 */
package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import actions.MenuActionMapper;
import sequences.FilterState;
import markers.KotlinMarker;

public abstract class BufferedIterator<T> implements Iterator<T>, KotlinMarker {
    public T nextValue;
    public int state = 2;

    @Override
    public final boolean hasNext() {
        // State 4 marks a fetch in progress, so a reentrant hasNext call fails here.
        if (!(state != 4)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        switch (MenuActionMapper.stateOf(state)) {
            case 0:
                return true;
            case 2:
                return false;
            default:
                state = 4;
                FilterState filter = (FilterState) this;
                while (true) {
                    Iterator source = filter.source;
                    if (source.hasNext()) {
                        Object element = source.next();
                        Object key = filter.keySelector.invoke(element);
                        // Skip elements whose key was already seen
                        if (!filter.seen.add(key)) {
                            continue;
                        }
                        filter.nextValue = element;
                        filter.state = 1;
                    } else {
                        filter.state = 3;
                    }
                    // With keys a, b, a, the third fetch skips the repeated a, finds the source
                    // empty, sets state 3 and returns false.
                    return state == 1;
                }
        }
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        state = 2;
        return (T) nextValue;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

/*
 * Stand-in for kotlin.collections.ArrayDeque: a ring buffer over elements, starting at head and
 * holding count items; wrapIndex folds an index back into the array.
 */
package collections;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Objects;

public class IndexedDeque extends AbstractList {
    public Object[] elements;
    public int head;
    public int count;

    public IndexedDeque() {
        elements = new Object[10];
    }

    public IndexedDeque(Collection items) {
        elements = items.toArray(new Object[items.size() + 10]);
        count = items.size();
    }

    public final int getSize() {
        return count;
    }

    @Override
    public final int size() {
        return count;
    }

    public final int wrapIndex(int index) {
        return index % elements.length;
    }

    @Override
    public final Object get(int index) {
        Objects.checkIndex(index, count);
        return elements[wrapIndex(head + index)];
    }

    public final void addLast(Object item) {
        if (count == elements.length) {
            // Doubles the array when full, while kotlin.collections.ArrayDeque grows its capacity
            // by about half.
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < count; i++) {
                grown[i] = elements[wrapIndex(head + i)];
            }
            elements = grown;
            head = 0;
        }
        elements[wrapIndex(head + count)] = item;
        count++;
        modCount++;
    }

    public final Object removeFirst() {
        if (count == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        Object item = elements[head];
        elements[head] = null;
        head = wrapIndex(head + 1);
        count--;
        modCount++;
        return item;
    }

    @Override
    public final void clear() {
        Arrays.fill(elements, null);
        head = 0;
        count = 0;
        modCount++;
    }
}

/*
 * Stand-in for kotlin.collections.CollectionsKt under descriptive names: plus, sortedWith (a
 * stable sorted copy), toList, toSet, first, joinToString and collectionSizeOrDefault.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class IterableUtils {
    public static List plus(Collection items, Iterable more) {
        ArrayList list = new ArrayList(items);
        for (Object item : more) {
            list.add(item);
        }
        return list;
    }

    public static List sortedWith(Iterable items, Comparator comparator) {
        List list = u1.i_2.v(items);
        list.sort(comparator);
        return list;
    }

    public static List toList(Iterable items) {
        return u1.i_2.v(items);
    }

    public static Set toSet(Iterable items) {
        return u1.i_2.w(items);
    }

    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            e2.l_2 transform, int mask) {
        return u1.i_2.q(items, separator, prefix, postfix, transform, mask);
    }

    public static int sizeOrDefault(Iterable items) {
        return u1.k_2.n(items);
    }
}

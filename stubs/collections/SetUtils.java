/*
 * Stand-in for kotlin.collections.SetsKt under descriptive names; see u1.v_2.
 */
package collections;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    public static Set setOf(Object[] items) {
        return u1.v_2.n(items);
    }

    public static LinkedHashSet plus(Set set, Iterable items) {
        return u1.v_2.m(set, items);
    }
}

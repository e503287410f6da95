/*
 * Stand-in for kotlin.collections.SetsKt: n = setOf(vararg) and m = Set.plus(Iterable), both
 * LinkedHashSet in first-seen order.
 */
package u1;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class v_2 {
    public static Set n(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }

    public static LinkedHashSet m(Set set, Iterable items) {
        LinkedHashSet out = new LinkedHashSet(set);
        for (Object item : items) {
            out.add(item);
        }
        return out;
    }
}

/*
 * Stand-in for kotlin's listOf(vararg) / ArraysKt.asList; see u1.j_2.
 */
package collections;

import java.util.List;

public final class ArrayUtils {
    public static List toList(Object[] items) {
        return u1.j_2.m(items);
    }
}

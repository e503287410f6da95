/*
 * Stand-in for kotlin's listOf(element); see u1.a_2.g.
 */
package collections;

import java.util.List;

public final class ListUtils {
    public static List listOf(Object item) {
        return u1.a_2.g(item);
    }
}

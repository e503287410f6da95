/*
 * Stand-in for kotlin.collections.ArraysKt: m = asList (listOf(vararg)), a fixed-size list view.
 */
package u1;

import java.util.Arrays;
import java.util.List;

public final class j_2 {
    public static List m(Object[] items) {
        return Arrays.asList(items);
    }
}

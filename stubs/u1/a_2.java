/*
 * Stand-in for kotlin.collections.CollectionsKt (JVM part): b = ListBuilder.build (the list, now
 * read-only), g = listOf(single element).
 */
package u1;

import java.util.Collections;
import java.util.List;

public final class a_2 {
    public static List b(List list) {
        return Collections.unmodifiableList(list);
    }

    public static List g(Object item) {
        return Collections.singletonList(item);
    }
}

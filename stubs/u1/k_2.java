/*
 * Stand-in for kotlin's collectionSizeOrDefault: the size of a Collection, else 10.
 */
package u1;

import java.util.Collection;

public final class k_2 {
    public static int n(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}

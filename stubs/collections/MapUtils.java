/*
 * Stand-in for kotlin.collections.MapsKt under descriptive names: of, mapOf and fromPairs are
 * mapOf(vararg pairs); initialCapacity is mapCapacity; putPairs is putAll(pairs). See u1.u_2.
 */
package collections;

import java.util.Map;

public final class MapUtils {
    public static Map of(t1.b_2... pairs) {
        return u1.u_2.p(pairs);
    }

    public static Map mapOf(t1.b_2... pairs) {
        return u1.u_2.p(pairs);
    }

    public static Map fromPairs(t1.b_2... pairs) {
        return u1.u_2.p(pairs);
    }

    public static int initialCapacity(int n) {
        return u1.u_2.o(n);
    }

    public static void putPairs(Map map, t1.b_2[] pairs) {
        u1.u_2.q(map, pairs);
    }
}

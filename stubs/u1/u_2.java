/*
 * Stand-in for kotlin.collections.MapsKt: p = mapOf(vararg pairs) (a LinkedHashMap in argument
 * order, a later key wins), o = mapCapacity, q = putAll(pairs).
 */
package u1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class u_2 {
    public static Map p(t1.b_2... pairs) {
        LinkedHashMap map = new LinkedHashMap(o(pairs.length));
        q(map, pairs);
        return map;
    }

    public static int o(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    public static void q(Map map, t1.b_2[] pairs) {
        for (t1.b_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }
}

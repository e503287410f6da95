/*
 * Stand-in for kotlin.collections.EmptyMap: b is the shared empty map.
 */
package u1;

import java.util.Collections;
import java.util.Map;

public final class r_2 {
    public static final Map b = Collections.emptyMap();
}

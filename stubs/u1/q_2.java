/*
 * Stand-in for kotlin.collections.EmptyList: b is the shared empty list.
 */
package u1;

import java.util.Collections;
import java.util.List;

public final class q_2 {
    public static final List b = Collections.emptyList();
}

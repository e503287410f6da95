/*
 * Stand-in for kotlin.collections.EmptySet: b is the shared empty set.
 */
package u1;

import java.util.Collections;
import java.util.Set;

public final class s_2 {
    public static final Set b = Collections.emptySet();
}

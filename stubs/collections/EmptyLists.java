/*
 * Stand-in for kotlin.collections.EmptyList under a descriptive name: the same list as u1.q_2.b.
 */
package collections;

import java.util.List;

public final class EmptyLists {
    public static final List EMPTY = u1.q_2.b;
}

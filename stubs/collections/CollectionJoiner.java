/*
 * Stand-in for kotlin's Iterable.joinToString under a descriptive name; see u1.i_2.q.
 */
package collections;

public final class CollectionJoiner {
    public static String join(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            e2.l_2 transform, int mask) {
        return u1.i_2.q(items, separator, prefix, postfix, transform, mask);
    }
}

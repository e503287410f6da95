/*
 * Stand-in for kotlin.jvm.internal.Intrinsics.areEqual under the three names its callers use;
 * the same check as f2.h_2.a.
 */
package intrinsics;

public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return f2.h_2.a(first, second);
    }

    public static boolean areSame(Object first, Object second) {
        return f2.h_2.a(first, second);
    }

    public static boolean equal(Object first, Object second) {
        return f2.h_2.a(first, second);
    }
}

/*
 * Stand-in for kotlin.jvm.internal.Intrinsics: a = areEqual (null-safe equals).
 */
package f2;

import java.util.Objects;

public final class h_2 {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}

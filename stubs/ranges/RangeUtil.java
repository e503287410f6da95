/*
 * Stand-in for kotlin.ranges.RangesKt.coerceIn(int) under a descriptive name.
 */
package ranges;

public final class RangeUtil {
    public static int clamp(int value, int min, int max) {
        return (int) t0.f_2.k(value, min, max);
    }
}

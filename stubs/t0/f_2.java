/*
 * Stand-in for kotlin.ranges.RangesKt: k = coerceIn(long).
 */
package t0;

public final class f_2 {
    public static long k(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        return value < min ? min : value > max ? max : value;
    }
}

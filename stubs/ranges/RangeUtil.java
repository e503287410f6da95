/*
 * Stand-in for kotlin.ranges.RangesKt.coerceIn(int) under a descriptive name.
 */
package ranges;

public final class RangeUtil {
    public static int clamp(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        return value < min ? min : value > max ? max : value;
    }
}

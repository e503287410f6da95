/*
 * Stand-in for R8 outlines (Kotlin stdlib helpers) of string building and hash steps: combine folds
 * a value into a 31-chain, the rest glue a number to its labels.
 */
package app.display;

public final class Format {
    public static int combine(Object value, int acc, int factor) {
        return (value.hashCode() + acc) * factor;
    }

    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }

    public static String enclosed(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String withTwoLabels(int first, int second, String firstLabel, String secondLabel) {
        return firstLabel + first + secondLabel + second;
    }
}

/*
 * Stand-in for kotlin.text.StringsKt.toLongOrNull / toIntOrNull (radix 10, null instead of an
 * exception).
 */
package text;

public final class NumberParser {
    public static Long parseLong(String text) {
        return l2.n_2.T(text);
    }

    public static Integer parseInt(String text) {
        try {
            return Integer.valueOf(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

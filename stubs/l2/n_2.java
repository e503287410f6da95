/*
 * Stand-in for kotlin.text.StringsKt (numbers): T = toLongOrNull (radix 10, null instead of an
 * exception).
 */
package l2;

public final class n_2 {
    public static Long T(String text) {
        try {
            return Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

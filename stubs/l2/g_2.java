/*
 * Stand-in for kotlin.text.StringsKt: W = contains, Y = indexOf(char), Z = indexOf(String,
 * ignoreCase), b0 = isBlank, i0 = substringAfterLast (the whole string when the delimiter is
 * missing), j0 = take, k0 = trim. Mask bit 2 takes the default start 0. Whitespace is Kotlin's:
 * Character.isWhitespace or isSpaceChar.
 */
package l2;

public final class g_2 {
    public static boolean W(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }

    public static int Y(CharSequence text, char c, int start, int mask) {
        return text.toString().indexOf(c, (mask & 2) != 0 ? 0 : start);
    }

    public static int Z(CharSequence text, String other, int start, boolean ignoreCase, int mask) {
        String s = text.toString();
        if ((mask & 2) != 0) {
            start = 0;
        }
        if ((mask & 4) != 0 || !ignoreCase) {
            return s.indexOf(other, start);
        }
        for (int i = Math.max(start, 0); i <= s.length() - other.length(); i++) {
            if (s.regionMatches(true, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean b0(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!chars.CharHelpers.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String i0(String text, char delimiter) {
        int index = text.lastIndexOf(delimiter);
        return index == -1 ? text : text.substring(index + 1);
    }

    public static String j0(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return text.substring(0, Math.min(n, text.length()));
    }

    public static CharSequence k0(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && chars.CharHelpers.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && chars.CharHelpers.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}

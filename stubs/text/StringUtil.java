/*
 * Stand-in for kotlin.text.StringsKt under descriptive names (see l2.g_2): trim, take/truncate,
 * lastChars (takeLast), contains, indexOf, substringAfterLast, and split on literal delimiters
 * that keeps empty parts, trailing ones too.
 */
package text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
    public static CharSequence trim(CharSequence text) {
        return l2.g_2.k0(text);
    }

    public static String take(int n, String text) {
        return l2.g_2.j0(n, text);
    }

    public static String truncate(int n, String text) {
        return l2.g_2.j0(n, text);
    }

    public static String lastChars(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return text.substring(text.length() - Math.min(n, text.length()));
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return l2.g_2.W(text, other);
    }

    public static int indexOf(CharSequence text, char c, int start, int mask) {
        return l2.g_2.Y(text, c, start, mask);
    }

    public static int indexOf(CharSequence text, String other, int start, boolean ignoreCase, int mask) {
        return l2.g_2.Z(text, other, start, ignoreCase, mask);
    }

    public static String substringAfterLast(String text, char delimiter) {
        return l2.g_2.i0(text, delimiter);
    }

    public static List split(CharSequence text, String[] delimiters) {
        String s = text.toString();
        ArrayList parts = new ArrayList();
        int start = 0;
        int search = 0;
        while (search <= s.length()) {
            int at = -1;
            String hit = null;
            for (int i = search; i <= s.length() && hit == null; i++) {
                for (String d : delimiters) {
                    if (s.startsWith(d, i)) {
                        at = i;
                        hit = d;
                        break;
                    }
                }
            }
            if (hit == null) {
                break;
            }
            parts.add(s.substring(start, at));
            start = at + hit.length();
            search = hit.isEmpty() ? start + 1 : start;
        }
        parts.add(s.substring(start));
        return parts;
    }
}

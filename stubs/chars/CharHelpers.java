/*
 * Stand-in for kotlin.text.CharsKt.isWhitespace: Java whitespace or a Unicode space character.
 */
package chars;

public final class CharHelpers {
    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}

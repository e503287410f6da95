/*
 * Stand-in for kotlin.text.Charsets under the names its callers use: all UTF-8, Kotlin's default
 * for toByteArray and String(bytes).
 */
package text;

import java.nio.charset.Charset;

public final class TextCharsets {
    public static final Charset UTF_8 = l2.a_2.a;
    public static final Charset authCharset = UTF_8;
    public static final Charset requestCharset = UTF_8;
    public static final Charset headerCharset = UTF_8;
}

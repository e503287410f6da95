/*
 * Stand-in for kotlin.text.Regex: b is the compiled java Pattern; a = find
 * from the start of the input, or null.
 */
package l2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class e_2 {
    public final Pattern b;

    public e_2(String regex) {
        this.b = Pattern.compile(regex);
    }

    public static t0.e_2 a(e_2 regex, CharSequence input) {
        Matcher m = regex.b.matcher(input);
        return m.find() ? new t0.e_2(m.toMatchResult()) : null;
    }
}

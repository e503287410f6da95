/*
 * Stand-in for kotlin.text.Regex under a descriptive name (see l2.e_2); find returns the first
 * match in the input, or null.
 */
package app.text;

import app.base.LineMatch;
import java.util.regex.Matcher;

public final class LinePattern extends l2.e_2 {
    public LinePattern(String regex) {
        super(regex);
    }

    public static LineMatch find(LinePattern regex, CharSequence input) {
        Matcher m = regex.b.matcher(input);
        return m.find() ? new LineMatch(m.toMatchResult()) : null;
    }
}

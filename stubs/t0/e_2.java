/*
 * Stand-in for kotlin.text.MatchResult: f = groupValues.
 */
package t0;

import java.util.regex.MatchResult;

public class e_2 {
    private final MatchResult match;

    public e_2(MatchResult match) {
        this.match = match;
    }

    public final l2.d_2 f() {
        return new l2.d_2(match);
    }
}

/*
 * Stand-in for kotlin.text.MatchResult under a descriptive name (see t0.e_2): groups is
 * groupValues, "" for a group that did not take part.
 */
package app.base;

import java.util.List;
import java.util.regex.MatchResult;

public final class LineMatch extends t0.e_2 {
    public LineMatch(MatchResult match) {
        super(match);
    }

    public List<String> groups() {
        return f();
    }
}

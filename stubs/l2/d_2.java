/*
 * Stand-in for kotlin.text.MatchResult.groupValues: group i of the match, "" for a group that did
 * not take part.
 */
package l2;

import java.util.AbstractList;
import java.util.regex.MatchResult;

public final class d_2 extends AbstractList<String> {
    private final MatchResult match;

    public d_2(MatchResult match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String group = match.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return match.groupCount() + 1;
    }
}

/*
 * One page of journal lines shipped to Dart by readJournalSummary: the lines, how many were left
 * out, whether the sequence broke (rotation or a clock step) and whether the read failed.
 */
package app.tunnel;

import java.util.List;

/** Страница досылки журнала. */
public final class JournalPage {
    public final List<String> lines;
    public final int dropped;
    public final boolean rotated;
    public final boolean failed;

    public JournalPage(List<String> lines, int dropped, boolean rotated, boolean failed) {
        this.lines = lines;
        this.dropped = dropped;
        this.rotated = rotated;
        this.failed = failed;
    }
}

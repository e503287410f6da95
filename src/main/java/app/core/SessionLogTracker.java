/*
 * Throttles repeated core log output. onLogLine sorts each error line into auth, handshake or
 * other by calling StringsKt.contains on the lower-cased text. It passes the first line of each kind straight
 * through as an error entry and only counts the repeats. flushErrorSummary later turns those
 * counts into one info line and resets them. onCodeLine and flushCodeSummary do the same for code
 * values, and -1 in a window field means no window is open. The caller chooses when to flush and
 * passes its own timestamp.
 */
package app.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import app.device.DeviceInfoSupplier;
import app.concurrent.SerialExecutor;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class SessionLogTracker {

    public static final Regex STARTED_PATTERN = new Regex("\\bcore: Xray \\S+ started\\s*$");

    public final DeviceInfoSupplier clock;

    /**
     * Nothing in this class clears codeSeen, so each code gets its one warning for the whole life
     * of the tracker.
     */
    public final HashSet codeSeen = new HashSet();
    public final LinkedHashMap codeCounts = new LinkedHashMap();
    public long codeWindowStart;

    public final HashSet recentKinds = new HashSet();
    public int authErrors;
    public int handshakeErrors;
    public int otherErrors;
    public String sampleOther;
    public long errorWindowStart;
    public long lastNewKindTime;

    public long kindWindowStart;
    public long lastEventTime;

    public final HashSet extraKinds = new HashSet();

    public SessionLogTracker(DeviceInfoSupplier clock) {
        this.clock = clock;
        this.codeWindowStart = -1L;
        this.errorWindowStart = -1L;
        this.lastNewKindTime = -1L;
        this.kindWindowStart = -1L;
        this.lastEventTime = -1L;
    }

    public final LogEntry onLogLine(String line) {
        long now = ((Number) this.clock.invoke()).longValue();
        // After 30 minutes of silence every kind is reported in full again
        if (this.kindWindowStart < 0 || now - this.lastEventTime >= 1800000) {
            this.kindWindowStart = now;
            this.recentKinds.clear();
        }
        this.lastEventTime = now;

        String lower = line.toLowerCase(Locale.ROOT);

        String kind;
        if (StringsKt.contains(lower, "read auth", false)) {
            kind = "auth";
        } else if (StringsKt.contains(lower, "session handshake", false)) {
            kind = "handshake";
        } else {
            kind = "other";
        }

        // The first line of each kind is logged, repeats are only counted
        if (this.recentKinds.add(kind)) {
            this.lastNewKindTime = now;
            return new LogEntry("core: " + line, "error");
        }

        // The error window opens at the first counted repeat, not at the first logged line, so the
        // reported seconds measure only the span of the repeats.
        if (this.authErrors + this.handshakeErrors + this.otherErrors == 0) {
            this.errorWindowStart = now;
        }
        if (kind.equals("auth")) {
            this.authErrors++;
        } else if (kind.equals("handshake")) {
            this.handshakeErrors++;
        } else {
            this.otherErrors++;
            // Only the first other repeat since the last flush is kept as a sample. The marker
            // text is 8 characters long, so marker + 8 starts just past it.
            if (this.sampleOther == null) {
                int marker = StringsKt.indexOf(line, "hev: [E]", 0, true);
                String rest;
                if (marker >= 0) {
                    rest = line.substring(marker + 8);
                } else {
                    rest = line;
                }
                String stripped = StringsKt.trim(rest).toString();
                // A leading hex token and the spaces after it, such as 0x7f3a, are removed before
                // the text goes to StringsKt.take together with 160.
                Pattern prefix = Pattern.compile("^0x[0-9a-fA-F]+\\s*");
                this.sampleOther = StringsKt.take(prefix.matcher(stripped).replaceAll(""), 160);
            }
        }
        return null;
    }

    public final LogEntry flushErrorSummary(long now) {
        int count = this.authErrors + this.handshakeErrors + this.otherErrors;
        long seconds;
        // Example: with errorWindowStart 10000 and now 25500, integer division gives 15 seconds.
        // With no counted repeat the window is -1 and 0 is reported.
        if (this.errorWindowStart >= 0) {
            seconds = (now - this.errorWindowStart) / 1000;
        } else {
            seconds = 0L;
        }
        String sample;
        if (this.sampleOther != null) {
            sample = "; образец other: " + this.sampleOther;
        } else {
            sample = "";
        }
        String message = "hev: сорвано socks-сессий " + count + " за " + seconds
                + " с (auth=" + this.authErrors
                + " handshake=" + this.handshakeErrors
                + " other=" + this.otherErrors + ")" + sample + " — строки в файле моста";

        // Resetting the counts and the sample closes the window, so the next repeat reopens it.
        // recentKinds is left unchanged, so kinds already logged stay summarized until 30 minutes
        // pass with no line.
        this.authErrors = 0;
        this.handshakeErrors = 0;
        this.otherErrors = 0;
        this.sampleOther = null;
        this.errorWindowStart = -1L;
        this.lastNewKindTime = now;

        return new LogEntry(message, "info");
    }

    public final LogEntry onCodeLine(String code) {
        // The first sighting of a code returns a warning and is not counted, so codeCounts holds
        // repeats only.
        if (this.codeSeen.add(code)) {
            return new LogEntry("core code=" + code, "warn");
        }
        if (this.codeCounts.isEmpty()) {
            this.codeWindowStart = ((Number) this.clock.invoke()).longValue();
        }
        Integer prev = (Integer) this.codeCounts.get(code);
        int n;
        if (prev != null) {
            n = prev;
        } else {
            n = 0;
        }
        // codeCounts is a LinkedHashMap, so codes keep the order of their first repeat in the
        // summary.
        this.codeCounts.put(code, n + 1);
        return null;
    }

    public final LogEntry flushCodeSummary(long now) {
        // Example: a window opened at 0 and flushed at 150000 gives 2 minutes. Clearing the map
        // lets the next repeat reopen the window.
        long minutes = (now - this.codeWindowStart) / 60000;
        String parts = CollectionsKt.joinToString(this.codeCounts.entrySet(), " ", "", "", -1, "...", new SerialExecutor(4));
        this.codeCounts.clear();
        this.codeWindowStart = -1L;
        return new LogEntry("core codes: повторы за " + minutes + " мин " + parts, "info");
    }
}

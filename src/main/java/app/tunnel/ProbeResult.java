/*
 * Records the full result of a probe run: a verdict, a final code and timing, plus the codes and
 * phases of the primary and fallback attempts. The constructor takes a defaults bitmask that
 * replaces chosen arguments. toLogSuffix renders the attempt details for a log line, and equals,
 * hashCode and toString cover all thirteen fields.
 */
package app.tunnel;

import androidx.annotation.NonNull;

// isRetryable = !isOk && !cancelled && sleptMs >= 3000
public final class ProbeResult {
    public final ProbeVerdict verdict; public final String code;
    public final long elapsedMs;
    public final boolean fallbackUsed;
    public final int attempts;
    public final boolean byName;
    public final String primaryCode; public final String primaryPhase;
    public final String fallbackCode; public final String fallbackPhase;
    /**
     * cancelled has no constructor argument of its own and comes only from the defaults mask.
     */
    public final boolean nameTried; public final long sleptMs; public final boolean cancelled;

    // Each set bit of defaults swaps the matching argument for its default;
    // cancelled is true only while bit 0x1000 is clear.
    public ProbeResult(@NonNull ProbeVerdict verdict, @NonNull String code,
                long elapsedMs, boolean fallbackUsed, int attempts,
                boolean byName, String primaryCode,
                String primaryPhase, String fallbackCode,
                String fallbackPhase, boolean nameTried,
                long sleptMs, int defaults) {
        this.verdict = verdict;
        this.code = code;
        this.elapsedMs = elapsedMs;
        // For example, defaults 0x48 sets fallbackUsed to false and primaryCode to empty. Every
        // other field keeps its argument, and cancelled stays true.
        this.fallbackUsed = (defaults & 0x8) != 0 ? false : fallbackUsed;
        // A defaulted attempt count is 1, not 0.
        this.attempts = (defaults & 0x10) != 0 ? 1 : attempts;
        this.byName = (defaults & 0x20) != 0 ? false : byName;
        this.primaryCode = (defaults & 0x40) != 0 ? "" : primaryCode;
        this.primaryPhase = (defaults & 0x80) != 0 ? "" : primaryPhase;
        this.fallbackCode = (defaults & 0x100) != 0 ? "" : fallbackCode;
        this.fallbackPhase = (defaults & 0x200) != 0 ? "" : fallbackPhase;
        this.nameTried = (defaults & 0x400) != 0 ? false : nameTried;
        this.sleptMs = (defaults & 0x800) != 0 ? 0L : sleptMs;
        // Bits 0x1 to 0x4 are never tested, so verdict, code and elapsedMs always come from their
        // arguments.
        this.cancelled = (defaults & 0x1000) == 0;
    }

    public boolean isOk() { return verdict == ProbeVerdict.OK; }
    public boolean isRetryable() {
        // For example, a TUNNEL_FAIL result with sleptMs 3000 is retryable only if defaults has
        // 0x1000 set and 0x800 clear. Without 0x1000 cancelled is true, and with 0x800 sleptMs is
        // forced to 0.
        return !isOk() && !cancelled && sleptMs >= 3000L;
    }

    public String toLogSuffix() {
        // An empty primaryCode drops the whole suffix. Otherwise all three parts are printed even
        // when the fallback fields are empty: primaryCode probe_timeout, primaryPhase socks and
        // empty fallback fields give " p=probe_timeout@socks fb=@ name=0".
        if (primaryCode.isEmpty()) return "";
        return " p=" + primaryCode + "@" + primaryPhase +
            " fb=" + fallbackCode + "@" + fallbackPhase +
            " name=" + (nameTried ? "1" : "0");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeResult)) return false;
        ProbeResult other = (ProbeResult) o;
        return verdict == other.verdict && code.equals(other.code) && elapsedMs == other.elapsedMs
            && fallbackUsed == other.fallbackUsed && attempts == other.attempts && byName == other.byName
            && primaryCode.equals(other.primaryCode) && primaryPhase.equals(other.primaryPhase)
            && fallbackCode.equals(other.fallbackCode) && fallbackPhase.equals(other.fallbackPhase)
            && nameTried == other.nameTried && sleptMs == other.sleptMs && cancelled == other.cancelled;
    }

    @Override
    public int hashCode() {
        // Each field's hash is added and the sum is multiplied by 31, in the same field order as
        // equals. The last field is added without a final multiply.
        int result = verdict.hashCode() * 31;
        result = (code.hashCode() + result) * 31;
        result = (Long.hashCode(elapsedMs) + result) * 31;
        result = (Boolean.hashCode(fallbackUsed) + result) * 31;
        result = (Integer.hashCode(attempts) + result) * 31;
        result = (Boolean.hashCode(byName) + result) * 31;
        result = (primaryCode.hashCode() + result) * 31;
        result = (primaryPhase.hashCode() + result) * 31;
        result = (fallbackCode.hashCode() + result) * 31;
        result = (fallbackPhase.hashCode() + result) * 31;
        result = (Boolean.hashCode(nameTried) + result) * 31;
        result = (Long.hashCode(sleptMs) + result) * 31;
        return Boolean.hashCode(cancelled) + result;
    }

    @Override
    public String toString() {
        return "ProbeResult(verdict=" + verdict + ", code=" + code + ", elapsedMs=" + elapsedMs
            + ", fallbackUsed=" + fallbackUsed + ", attempts=" + attempts + ", byName=" + byName
            + ", primaryCode=" + primaryCode + ", primaryPhase=" + primaryPhase
            + ", fallbackCode=" + fallbackCode + ", fallbackPhase=" + fallbackPhase
            + ", nameTried=" + nameTried + ", sleptMs=" + sleptMs + ", cancelled=" + cancelled + ")";
    }
}

/*
 * Holds the value result of one ConnectivityProbe call: the probe's tag, whether it passed, and
 * the code, which is ok on success and a failure code otherwise.
 */
package app.tunnel;

import androidx.annotation.NonNull;

public final class ProbeOutcome {
    public final String tag;
    public final boolean ok;
    public final String code;

    public ProbeOutcome(@NonNull String tag, @NonNull String code, boolean ok) {
        this.tag = tag;
        this.ok = ok;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeOutcome)) return false;
        ProbeOutcome other = (ProbeOutcome) o;
        return tag.equals(other.tag) && ok == other.ok && code.equals(other.code);
    }

    @Override
    public int hashCode() {
        // The hash combines tag, ok and code in that order, and these are the same fields that
        // equals compares.
        int result = tag.hashCode() * 31;
        result = (Boolean.hashCode(ok) + result) * 31;
        return code.hashCode() + result;
    }

    @Override
    public String toString() {
        return "Outcome(tag=" + tag + ", ok=" + ok + ", code=" + code + ")";
    }
}

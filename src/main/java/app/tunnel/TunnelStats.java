/*
 * Immutable pair of byte counters, compared and hashed by value.
 */
package app.tunnel;

/** Traffic counters of the tunnel session: bytes received and sent. */
public final class TunnelStats {
    public final long rxBytes;
    public final long txBytes;
    public TunnelStats(long rxBytes, long txBytes) { this.rxBytes = rxBytes; this.txBytes = txBytes; }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelStats)) return false;
        TunnelStats that = (TunnelStats) other;
        if (rxBytes != that.rxBytes) return false;
        return txBytes == that.txBytes;
    }

    public int hashCode() {
        // Combines the counters as 31 × hash(rx) + hash(tx); e.g. rx=1, tx=2 gives 31 + 2 = 33,
        // since Long.hashCode of a small non-negative value is the value itself.
        int result = Long.hashCode(rxBytes);
        result = result * 31 + Long.hashCode(txBytes);
        return result;
    }
    public String toString() { return "TunnelStats(rxBytes=" + rxBytes + ", txBytes=" + txBytes + ")"; }
}

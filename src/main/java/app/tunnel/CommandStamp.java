/*
 * Immutable sequence number and millisecond timestamp; the constructor takes the timestamp first.
 */
package app.tunnel;

public final class CommandStamp {
    public final int sequence;
    public final long timestampMs;

    public CommandStamp(long timestampMs, int sequence) {
        this.sequence = sequence;
        this.timestampMs = timestampMs;
    }
}

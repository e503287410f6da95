/*
 * Stall detector window: bytes sent and received over the last window, and the {uptime, rx, tx}
 * samples behind it.
 */
package app.tunnel;

public final class WindowState {
    public long sentDelta = 0;
    public long receivedDelta = 0;
    public final collections.IndexedDeque samples = new collections.IndexedDeque();
}

/*
 * Start and end of a time window in milliseconds, plus a lock field.
 */
package app.tunnel;

public final class WindowState {
    public long windowStartMs = 0;
    public long windowEndMs = 0;
    public final u1.g_2 lock = new u1.g_2();
}

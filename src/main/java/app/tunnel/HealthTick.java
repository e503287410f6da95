/*
 * One healthy tick that gets logged: how many ticks were folded into it and whether it ends a run
 * of failures.
 */
package app.tunnel;

public final class HealthTick {
    public final int ticks;
    public final boolean afterFailures;

    public HealthTick(int ticks, boolean afterFailures) {
        this.ticks = ticks;
        this.afterFailures = afterFailures;
    }
}

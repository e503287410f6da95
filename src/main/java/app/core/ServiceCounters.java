/*
 * Mutable per-service session tallies that ServiceMonitor reports and then zeroes.
 */
package app.core;

public final class ServiceCounters {
    public int all;
    public int direct;
    public int proxied;
}

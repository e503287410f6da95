/*
 * Stand-in for the embedding's activity-scoped plugin registry: two slots that are dropped when
 * the activity finishes.
 */
package t0;

public final class c_2 {
    public Object d;
    public Object e;
}

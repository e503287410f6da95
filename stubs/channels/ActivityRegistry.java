/*
 * Stand-in for the embedding's activity-scoped plugin registry: two slots that are dropped when
 * the activity finishes.
 */
package channels;

public final class ActivityRegistry {
    public Object d;
    public Object e;
}

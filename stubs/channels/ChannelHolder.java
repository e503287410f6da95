/*
 * Stand-in for the embedding's static holder of the activity-scoped registry.
 */
package channels;

public final class ChannelHolder {
    public static final ActivityRegistry registry = new ActivityRegistry();
}

/*
 * Stand-in for the embedding's static holder of the activity-scoped registry.
 */
package channels;

public final class ChannelHolder {
    public static final t0.c_2 registry = new t0.c_2();
}

/*
 * Stand-in for Flutter's EventChannel.StreamHandler under the names NetworkMonitor implements:
 * register on listen, unregister on cancel. As an n1.g_2 it can be set on an a1.b_2 event channel.
 */
package app.events;

public interface NetworkWatcher extends n1.g_2 {
    void register(LogSink sink);

    void unregister();

    @Override
    default void a(n1.f_2 sink) {
        register(sink::a);
    }

    @Override
    default void b() {
        unregister();
    }
}

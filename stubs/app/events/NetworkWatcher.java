/*
 * Stand-in for Flutter's EventChannel.StreamHandler under the names NetworkMonitor implements:
 * register on listen, unregister on cancel. As an io.flutter.plugin.common.EventChannel.StreamHandler it can be set on an io.flutter.plugin.common.EventChannel event channel.
 */
package app.events;

import io.flutter.plugin.common.EventChannel;

public interface NetworkWatcher extends EventChannel.StreamHandler {
    void register(LogSink sink);

    void unregister();

    @Override
    default void onListen(EventChannel.EventSink sink) {
        register(sink::success);
    }

    @Override
    default void onCancel() {
        unregister();
    }
}

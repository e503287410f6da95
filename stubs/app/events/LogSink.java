/*
 * Stand-in for Flutter's EventChannel.EventSink under the name NetworkMonitor uses: send(snapshot)
 * is one event to the listener (io.flutter.plugin.common.EventChannel.EventSink.a).
 */
package app.events;

public interface LogSink {
    void send(String snapshot);
}

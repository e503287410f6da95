/*
 * Stand-in for Flutter's EventChannel on a DartExecutor: setStreamHandler sets its stream
 * handler (null removes it); DartExecutor.listen / cancel drive the handler: onListen when a
 * listener subscribes, onCancel when it cancels. EventSink.success sends one event.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class EventChannel {
    public final DartExecutor messenger;
    public final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.streams.remove(name);
        } else {
            messenger.streams.put(name, handler);
        }
    }

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(EventSink events);

        void onCancel();
    }
}

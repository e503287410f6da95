/*
 * Stand-in for Flutter's DartExecutor / BinaryMessenger, one per io.flutter.embedding.engine.FlutterEngine. There is no
 * Dart VM: io.flutter.plugin.common.MethodChannel and io.flutter.plugin.common.EventChannel register their handlers here by channel name, and whoever plays the
 * Dart side (console, test) talks to them through this class:
 *   Reply call(String channel, String method, Object arguments)
 *       sends a method call to the handler set on that channel, on the calling thread (call it on
 *       the main thread, as the engine does). The Reply fills in when the handler answers, at once
 *       or later from another thread; no handler on the channel answers notImplemented, and a
 *       handler that throws a RuntimeException answers error("error", message, stack trace).
 *   boolean listen(String channel, io.flutter.plugin.common.EventChannel.EventSink sink) / boolean cancel(String channel)
 *       subscribe to / unsubscribe from an event channel (onListen / onCancel of its stream
 *       handler); false when the channel has no stream handler (or, for cancel, no listener).
 *       A new listen cancels the previous one first; events sent after cancel are dropped.
 *   static Consumer<Sent> onSend
 *       when set, is called with every method call the Java side sends to Dart (io.flutter.plugin.common.MethodChannel.u) from
 *       any engine, in order. Sent.callback is the caller's io.flutter.plugin.common.MethodChannel.Result (or null).
 *   static Consumer<Reply> onReply
 *       when set, is called with each Reply once it is answered.
 *   executeEntrypoint(DartExecutor.DartEntrypoint, List) records the entrypoint in the field entrypoint (no Dart
 *       runs) and, when set, calls static onEntrypoint with this executor, so the Dart side can
 *       be played for that engine (the headless poll engine is started this way).
 */
package io.flutter.embedding.engine.dart;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;

public final class DartExecutor {
    public static volatile Consumer<Sent> onSend;
    public static volatile Consumer<Reply> onReply;
    public static volatile Consumer<DartExecutor> onEntrypoint;

    public final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streams = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.EventSink> activeSinks = new ConcurrentHashMap<>();
    public volatile DartEntrypoint entrypoint;

    /** One call from Java to Dart. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final MethodChannel.Result callback;

        public Sent(String channel, String method, Object arguments, MethodChannel.Result callback) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.callback = callback;
        }
    }

    /** The answer to one call from Dart: kind is "success", "error" or "notImplemented" once done. */
    public static final class Reply implements MethodChannel.Result {
        public final String channel;
        public final String method;
        public volatile boolean done;
        public String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        public Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        private void finish(String kind, Object value, String code, String message, Object details) {
            synchronized (this) {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                this.kind = kind;
                this.value = value;
                this.code = code;
                this.message = message;
                this.details = details;
                done = true;
            }
            Consumer<Reply> listener = onReply;
            if (listener != null) {
                listener.accept(this);
            }
        }

        @Override
        public void success(Object result) {
            finish("success", result, null, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            finish("error", null, errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            finish("notImplemented", null, null, null, null);
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel, method);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            android.util.Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            if (!reply.done) {
                reply.error("error", e.getMessage(), trace.toString());
            }
        }
        return reply;
    }

    public boolean listen(final String channel, final EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) {
            return false;
        }
        if (activeSinks.remove(channel) != null) {
            handler.onCancel();
        }
        EventChannel.EventSink active = new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (activeSinks.get(channel) == this) {
                    sink.success(event);
                }
            }
        };
        activeSinks.put(channel, active);
        handler.onListen(active);
        return true;
    }

    public boolean cancel(String channel) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (activeSinks.remove(channel) == null || handler == null) {
            return false;
        }
        handler.onCancel();
        return true;
    }

    /** Java -> Dart: hands the call to onSend. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        Consumer<Sent> listener = onSend;
        if (listener != null) {
            listener.accept(new Sent(channel, method, arguments, callback));
        }
    }

    public void executeEntrypoint(DartEntrypoint entrypoint, List dartEntrypointArgs) {
        if (this.entrypoint != null) {
            return;
        }
        this.entrypoint = entrypoint;
        Consumer<DartExecutor> listener = onEntrypoint;
        if (listener != null) {
            listener.accept(this);
        }
    }

    /** DartExecutor.DartEntrypoint: the bundle path and the Dart function to run. */
    public static final class DartEntrypoint {
        public final String bundlePath;
        public final String function;

        public DartEntrypoint(String bundlePath, String function) {
            this.bundlePath = bundlePath;
            this.function = function;
        }
    }
}

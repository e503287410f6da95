/*
 * Stand-in for Flutter's MethodChannel on a DartExecutor: setMethodCallHandler sets the
 * handler of calls from Dart (null removes it), invokeMethod sends a call to Dart (recorded by the
 * executor, see DartExecutor).
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class MethodChannel {
    public final DartExecutor messenger;
    public final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    public final void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, method, arguments, callback);
    }

    /** One reply to one method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Handles the calls that come from Dart. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}

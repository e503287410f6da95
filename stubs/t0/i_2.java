/*
 * Stand-in for Flutter's MethodChannel on a dart.DartExecutor: v sets the handler of calls from
 * Dart (null removes it), u sends a call to Dart (recorded by the executor, see DartExecutor).
 */
package t0;

import dart.DartExecutor;
import handler.CallHandler;

public final class i_2 {
    public final DartExecutor messenger;
    public final String name;

    public i_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void v(CallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    public final void u(String method, Object arguments, m1.k_2 callback) {
        messenger.send(name, method, arguments, callback);
    }
}

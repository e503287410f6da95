/*
 * Stand-in for Flutter's EventChannel on a dart.DartExecutor: j sets its stream handler (null
 * removes it); DartExecutor.listen / cancel drive the handler.
 */
package a1;

import dart.DartExecutor;

public final class b_2 {
    public final DartExecutor messenger;
    public final String name;

    public b_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void j(n1.g_2 handler) {
        if (handler == null) {
            messenger.streams.remove(name);
        } else {
            messenger.streams.put(name, handler);
        }
    }
}

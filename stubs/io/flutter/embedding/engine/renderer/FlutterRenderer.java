/*
 * Stand-in for Flutter's FlutterRenderer (nothing is drawn): a adds and c removes a display listener.
 */
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FlutterRenderer {
    public final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();

    public final void a(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    public final void c(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }
}

/*
 * Stand-in for Flutter's FlutterRenderer (nothing is drawn): it adds and removes display listeners.
 */
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FlutterRenderer {
    public final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();

    public final void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    public final void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }
}

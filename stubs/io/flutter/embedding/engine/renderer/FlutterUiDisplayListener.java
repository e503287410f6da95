/*
 * Stand-in for Flutter's FlutterUiDisplayListener: b = onFlutterUiDisplayed, a = onFlutterUiNoLongerDisplayed.
 */
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void a();

    void b();
}

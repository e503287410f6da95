/*
 * Stand-in for Flutter's HiddenLifecycleReference: holds the activity's Lifecycle.
 */
package io.flutter.embedding.engine.plugins.lifecycle;

public final class HiddenLifecycleReference {
    public final androidx.lifecycle.Lifecycle lifecycle;

    public HiddenLifecycleReference(androidx.lifecycle.Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}

/*
 * Stand-in for Flutter's HiddenLifecycleReference: holds the activity's Lifecycle.
 */
package io.flutter.embedding.engine.plugins.lifecycle;

public final class HiddenLifecycleReference {
    public final androidx.lifecycle.f_2 lifecycle;

    public HiddenLifecycleReference(androidx.lifecycle.f_2 lifecycle) {
        this.lifecycle = lifecycle;
    }
}

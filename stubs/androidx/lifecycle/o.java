/*
 * Stand-in for the androidx/Flutter Runnable-like callback run once an image view is detached.
 */
package androidx.lifecycle;

public interface o {
    void run();
}

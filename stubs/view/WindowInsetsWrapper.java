/*
 * Stand-in for androidx.core.view.WindowInsetsCompat: wraps platform WindowInsets.
 */
package view;

import android.view.WindowInsets;

public final class WindowInsetsWrapper {
    public final WindowInsets insets;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }
}

/*
 * Reads the insets of the current window metrics from the context's WindowManager and wraps them
 * in a WindowInsetsCompat. getCurrentWindowMetrics requires API level 30 or higher, and the
 * shared INSTANCE holds no state.
 */
package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

/**
 * Снимает текущие отступы окна через WindowManager.
 */
public final class WindowInsetsHelper {

    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    
    public final WindowInsetsCompat getWindowInsets(Context context) {
        context.getClass();
        WindowManager systemService = context.getSystemService(WindowManager.class);
        WindowInsets insets = systemService.getCurrentWindowMetrics().getWindowInsets();
        insets.getClass();
        return new WindowInsetsCompat(insets);
    }

}

/*
 * Stand-in for the library's SDK level holder: the running SDK_INT.
 */
package app.sdk;

import android.os.Build;

public final class SdkLevel {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}

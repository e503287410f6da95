/*
 * Stand-in for androidx.profileinstaller.ProfileInstaller (minified q.e_2): s = writeProfile,
 * a = the empty diagnostics callback. The result goes to the callback on the given executor:
 * 6 (BASELINE_PROFILE_NOT_FOUND) when the APK has no assets/dexopt/baseline.prof, else 5
 * (DESIRED_FORMAT_UNSUPPORTED): this stand-in does not transcode ART profiles.
 */
package q;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public final class e_2 {
    public interface Diagnostics {
        void onResultReceived(int code, Object data);
    }

    public static final Diagnostics a = (code, data) -> {
    };

    private e_2() {
    }

    public static void s(Context context, Executor executor, Diagnostics diagnostics, boolean force) {
        int result;
        try (InputStream ignored = context.getAssets().open("dexopt/baseline.prof")) {
            result = 5;
        } catch (IOException e) {
            result = 6;
        }
        int code = result;
        executor.execute(() -> diagnostics.onResultReceived(code, null));
    }
}

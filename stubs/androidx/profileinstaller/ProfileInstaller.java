/*
 * Stand-in for androidx.profileinstaller.ProfileInstaller: writeProfile, with
 * EMPTY_DIAGNOSTICS as the empty diagnostics callback. The result goes to the callback on the given executor:
 * 6 (BASELINE_PROFILE_NOT_FOUND) when the APK has no assets/dexopt/baseline.prof, else 5
 * (DESIRED_FORMAT_UNSUPPORTED): this stand-in does not transcode ART profiles.
 */
package androidx.profileinstaller;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public final class ProfileInstaller {
    public interface DiagnosticsCallback {
        void onResultReceived(int code, Object data);
    }

    public static final DiagnosticsCallback EMPTY_DIAGNOSTICS = (code, data) -> {
    };

    private ProfileInstaller() {
    }

    public static void writeProfile(Context context, Executor executor, DiagnosticsCallback diagnostics, boolean force) {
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

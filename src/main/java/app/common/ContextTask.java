/*
 * One context-based check per kind, computed when f() is called (TunnelRunTracker wraps it in a
 * lazy value). Kind 4 tells whether the device user is unlocked, so marks read from credential
 * storage after a boot count change are trusted as a device reboot.
 */
package app.common;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import kotlin.jvm.functions.Function0;

public final class ContextTask implements Function0 {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kind 4; below API 24 there is no locked state, so the user counts as unlocked.
        if (Build.VERSION.SDK_INT < 24) {
            return Boolean.TRUE;
        }
        UserManager um = this.context.getSystemService(UserManager.class);
        return Boolean.valueOf(um == null || um.isUserUnlocked());
    }
}

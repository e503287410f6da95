/*
 * Stand-in for ProfileInstallerInitializer.Handler28Impl (minified q.i_2): a = createAsync.
 */
package q;

import android.os.Handler;
import android.os.Looper;

public final class i_2 {
    private i_2() {
    }

    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}

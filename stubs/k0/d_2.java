/*
 * Stand-in for androidx.work.Constraints (minified k0.d_2). Network type: 1 NOT_REQUIRED,
 * 2 CONNECTED, 3 UNMETERED, 4 NOT_ROAMING, 5 METERED. Only the network type is enforced by the
 * in-memory scheduler (l0.p_2); the rest is ignored.
 */
package k0;

import java.util.Collections;
import java.util.Set;

public final class d_2 {
    public static final d_2 NONE = new d_2(1, false, false, false, false, -1L, -1L, Collections.emptySet());
    public final int networkType;
    public final Set contentUriTriggers;

    public d_2(int networkType, boolean charging, boolean idle, boolean batteryNotLow, boolean storageNotLow,
            long triggerDelay, long triggerMaxDelay, Set contentUriTriggers) {
        this.networkType = networkType;
        this.contentUriTriggers = contentUriTriggers;
    }
}

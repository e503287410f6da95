/*
 * Stand-in for androidx.work.Constraints. Network type: 1 NOT_REQUIRED,
 * 2 CONNECTED, 3 UNMETERED, 4 NOT_ROAMING, 5 METERED. Only the network type is enforced by the
 * in-memory scheduler (androidx.work.impl.WorkManagerImpl); the rest is ignored.
 */
package androidx.work;

import java.util.Collections;
import java.util.Set;

public final class Constraints {
    public static final Constraints NONE = new Constraints(1, false, false, false, false, -1L, -1L, Collections.emptySet());
    public final int networkType;
    public final Set contentUriTriggers;

    public Constraints(int networkType, boolean charging, boolean idle, boolean batteryNotLow, boolean storageNotLow,
            long triggerDelay, long triggerMaxDelay, Set contentUriTriggers) {
        this.networkType = networkType;
        this.contentUriTriggers = contentUriTriggers;
    }
}

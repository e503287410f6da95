/*
 * Stand-in for androidx.core.app.ServiceCompat.stopForeground (API 24+): flags as
 * Service.STOP_FOREGROUND_REMOVE / _DETACH.
 */
package compat;

import android.app.Service;

public final class ServiceStopCompat {
    private ServiceStopCompat() {
    }

    public static void stopForeground(Service service, int flags) {
        service.stopForeground(flags);
    }
}

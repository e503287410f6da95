/*
 * Stand-in for androidx.core.app.ServiceCompat: stopForeground (API 24+, flags as
 * Service.STOP_FOREGROUND_REMOVE / _DETACH) and the API 29 and API 34 implementations of
 * startForeground with a foreground service type.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.Service;

public final class ServiceCompat {
    private ServiceCompat() {
    }

    public static void stopForeground(Service service, int flags) {
        service.stopForeground(flags);
    }

    public static final class Api29Impl {
        private Api29Impl() {
        }

        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }

    public static final class Api34Impl {
        private Api34Impl() {
        }

        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }
}

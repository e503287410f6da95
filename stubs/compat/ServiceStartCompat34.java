/*
 * Stand-in for androidx.core.app.ServiceCompat's API 34 implementation: startForeground with a
 * foreground service type.
 */
package compat;

import android.app.Notification;
import android.app.Service;

public final class ServiceStartCompat34 {
    private ServiceStartCompat34() {
    }

    public static void startForeground(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}

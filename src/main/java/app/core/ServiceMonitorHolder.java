/*
 * The process-wide ServiceMonitor. Every read or change of it happens while synchronized on it.
 */
package app.core;

import app.device.DeviceInfoSupplier;

public abstract class ServiceMonitorHolder {
    public static final ServiceMonitor monitor = new ServiceMonitor(new DeviceInfoSupplier(10));
}

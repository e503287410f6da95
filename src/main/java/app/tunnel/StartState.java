/*
 * Mutable watch state owned by a DeviceInfoSupplier; StartTask clears ready and errors together
 * under this object's monitor.
 */
package app.tunnel;

import app.device.DeviceInfoSupplier;

public final class StartState {
    public final DeviceInfoSupplier owner;
    public boolean ready;
    public int errors;
    public long startedAtMs = -1;
    public int count = 0;
    public long lastTimeMs = 0;

    public StartState(DeviceInfoSupplier startWatch) {
        this.owner = startWatch;
    }
}

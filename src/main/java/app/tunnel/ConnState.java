/*
 * Connection state the supervisor publishes in TunnelStatus. The ordinal order is fixed: TunnelUtil
 * maps ordinals 0..4 to idle, connecting, connected, stopping and failed.
 */
package app.tunnel;

public enum ConnState {
    DISCONNECTED("idle"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTING("stopping"),
    ERROR("failed");

    /** Короткое имя стадии для логов и сводки процесса. */
    private final String label;

    ConnState(String label) {
        this.label = label;
    }

    public final String label() {
        return label;
    }
}

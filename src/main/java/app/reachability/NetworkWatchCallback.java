/*
 * Forwards every availability, capability, link-property and loss event to
 * NetworkMonitor.notifyChanged, which ignores the network argument and re-snapshots all uplinks on
 * the main thread.
 */
package app.reachability;

/**
 * Registered only by the net.watch command, for wifi, cellular or ethernet networks that offer
 * internet and are not a VPN.
 */
public final class NetworkWatchCallback extends android.net.ConnectivityManager.NetworkCallback {
    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(android.net.Network network) {
        NetworkMonitor.notifyChanged();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(android.net.Network network, android.net.NetworkCapabilities networkCapabilities) {
        NetworkMonitor.notifyChanged();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(android.net.Network network, android.net.LinkProperties linkProperties) {
        NetworkMonitor.notifyChanged();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(android.net.Network network) {
        NetworkMonitor.notifyChanged();
    }
}

/*
 * The probe never throws. Every outcome, whether an error, a spent deadline or no resolved
 * address, returns a Pair built from the host and Boolean.FALSE, so a pool running many probes
 * gets one result per host.
 */
package app.reachability;

import android.net.Network;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Pair;

// Resolves the host on the given network and tries a TCP connect to port 443 before the deadline.
public final class ProbeTask implements Callable {
    public final Network network;
    public final long deadline;
    public final String host;
    /**
     * Each socket is added here before it connects, so whoever holds this list can reach a socket
     * while it is still connecting.
     */
    public final List sockets;

    public ProbeTask(long deadline, String host, Network network, List sockets) {
        this.deadline = deadline;
        this.host = host;
        this.network = network;
        this.sockets = sockets;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        String str = this.host;
        Network network = this.network;
        List list = this.sockets;
        Socket socket = null;
        try {
            // The connect timeout is the time left before the deadline, capped at 1200 ms, and the
            // deadline is measured in SystemClock.elapsedRealtime. With 500 ms left the connect
            // waits at most 500 ms, and with 5 s left it waits 1200 ms. The name lookup below is
            // not bounded by this timeout.
            long min = Math.min(1200L, this.deadline - SystemClock.elapsedRealtime());
            if (min <= 0) {
                return new Pair(str, Boolean.FALSE);
            }
            // Network.getAllByName resolves through this network rather than the default one, and
            // only the first address is tried.
            InetAddress[] allByName = network.getAllByName(str);
            InetAddress inetAddress = allByName.length == 0 ? null : allByName[0];
            if (inetAddress == null) {
                return new Pair(str, Boolean.FALSE);
            }
            // Sockets from the network's own factory are bound to that network, so the connect
            // leaves through this uplink even when another network is the default.
            socket = network.getSocketFactory().createSocket();
            list.add(socket);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(inetAddress, 443), (int) min);
            return new Pair(str, Boolean.valueOf(socket.isConnected()));
        } catch (Throwable th) {
            return new Pair(str, Boolean.FALSE);
        } finally {
            // The socket is closed in every case, including after a successful connect, since only
            // reachability is reported.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
